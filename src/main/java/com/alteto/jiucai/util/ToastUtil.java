/*
 * Shows short toasts from a string resource or from plain text; empty text is skipped so no blank
 * toast appears.
 */
package com.alteto.jiucai.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 短提示工具
 */
public final class ToastUtil {

	/**
	 * 显示字符串资源
	 */
	public static void show(Context ctx, int resId) {
		// An unknown resource id makes makeText throw Resources.NotFoundException.
		Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示文本，文本为空(或null)时不提示
	 */
	public static void show(Context ctx, String msg) {
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}
}
