/*
 * Formats the current moment as text in the default time zone. Each call builds its own
 * SimpleDateFormat, so no instance of that non-thread-safe class is shared.
 */
package com.alteto.jiucai.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化工具
 */
public final class DateUtil {

	/**
	 * 今天，格式yyyy-MM-dd(按字符串比较即按日期先后)
	 */
	public static String formatToday() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
	}

	/**
	 * 当前时间，格式yyyy-MM-dd HH:mm:ss
	 */
	public static String formatLongDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}
}
