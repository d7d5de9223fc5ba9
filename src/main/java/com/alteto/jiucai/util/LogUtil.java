/*
 * Writes error logs under one fixed tag.
 */
package com.alteto.jiucai.util;

import android.util.Log;

/**
 * 日志工具
 */
public final class LogUtil {

	private static final String TAG = "jiucai";

	/**
	 * 记录错误日志，msg可为null
	 */
	public static void e(String msg, Throwable tr) {
		// String.valueOf turns a null message into the text "null".
		Log.e(TAG, String.valueOf(msg), tr);
	}
}
