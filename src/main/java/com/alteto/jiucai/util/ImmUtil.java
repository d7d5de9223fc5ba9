/*
 * Shows and hides the soft keyboard through InputMethodManager.
 */
package com.alteto.jiucai.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘工具
 */
public final class ImmUtil {

	/**
	 * 隐藏软键盘
	 */
	public static void hideSoftInput(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus == null) {
			// With nothing focused, the decor view still supplies the window token that
			// hideSoftInputFromWindow needs.
			focus = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	/**
	 * 输入框获取焦点并弹出软键盘(等输入框可用后再弹出)
	 */
	public static void showSoftInput(Context ctx, final View editView) {
		final InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		editView.requestFocus();
		// Posted to the view's queue, so the request runs after the focus change has been handled.
		editView.post(new Runnable() {
			@Override
			public void run() {
				imm.showSoftInput(editView, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}
}
