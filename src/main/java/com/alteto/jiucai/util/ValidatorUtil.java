/*
 * Checks user input against fixed formats; each method returns false for null.
 */
package com.alteto.jiucai.util;

/**
 * 输入校验工具
 */
public final class ValidatorUtil {

	/**
	 * 手机号：1开头的11位数字
	 */
	public static boolean checkMobileNo(String mobileNo) {
		// matches must cover the whole string, so exactly 11 digits starting with 1.
		return mobileNo != null && mobileNo.matches("1\\d{10}");
	}

	/**
	 * 短信验证码：4-6位数字
	 */
	public static boolean checkCaptcha(String captcha) {
		return captcha != null && captcha.matches("\\d{4,6}");
	}

	/**
	 * 密码：8-16位，数字与字母混合
	 */
	public static boolean checkPassword(String pwd) {
		// abc12345 passes. 12345678 fails the mixing check, and a 17-character mix fails on
		// length.
		return pwd != null && pwd.length() >= 8 && pwd.length() <= 16 && isMixedinString(pwd);
	}

	/**
	 * 是否同时含有数字和字母
	 */
	public static boolean isMixedinString(String str) {
		// Two scans of the string: one looks for any digit, the other for an ASCII letter.
		return str != null && str.matches(".*\\d.*") && str.matches(".*[a-zA-Z].*");
	}

	/**
	 * 身份证号：15位数字，或17位数字加一位数字/X
	 */
	public static boolean checkCertificateNo(String certNo) {
		// matches anchors the whole pattern, so each alternative must cover the full string: 15
		// digits, or 17 digits followed by a digit, X or x.
		return certNo != null && certNo.matches("\\d{15}|\\d{17}[\\dXx]");
	}
}
