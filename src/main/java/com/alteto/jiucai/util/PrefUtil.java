/*
 * Reads and writes typed values in one private SharedPreferences file. Each setter calls commit,
 * which writes synchronously on the calling thread before returning.
 */
package com.alteto.jiucai.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好设置读写工具，全部保存在"istock"文件中(与LockPatternUtils共用)
 */
public final class PrefUtil {

	private static final String PREF_NAME = "istock";

	private static SharedPreferences getPrefs(Context ctx) {
		// Looked up on each call; the framework returns the same SharedPreferences object for the
		// same name.
		return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 读取字符串，不存在时返回null
	 */
	public static String getString(Context ctx, String key) {
		return getString(ctx, key, null);
	}

	public static String getString(Context ctx, String key, String defValue) {
		return getPrefs(ctx).getString(key, defValue);
	}

	/**
	 * 保存字符串，value为null时删除该键
	 */
	public static void putString(Context ctx, String key, String value) {
		SharedPreferences.Editor editor = getPrefs(ctx).edit();
		// Removing the key instead of storing null makes a later get return the caller's default.
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.commit();
	}

	/**
	 * 读取布尔值，不存在时返回false
	 */
	public static boolean getBoolean(Context ctx, String key) {
		return getBoolean(ctx, key, false);
	}

	public static boolean getBoolean(Context ctx, String key, boolean defValue) {
		// Reading a key that was stored as another type throws ClassCastException.
		return getPrefs(ctx).getBoolean(key, defValue);
	}

	public static void putBoolean(Context ctx, String key, boolean value) {
		getPrefs(ctx).edit().putBoolean(key, value).commit();
	}

	public static long getLong(Context ctx, String key, long defValue) {
		return getPrefs(ctx).getLong(key, defValue);
	}

	public static void putLong(Context ctx, String key, long value) {
		getPrefs(ctx).edit().putLong(key, value).commit();
	}
}
