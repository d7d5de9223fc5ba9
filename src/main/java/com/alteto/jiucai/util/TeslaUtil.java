/*
 * Stateless static helpers used across screens for navigation, network and time checks, formatting
 * and coloring of numbers and IDs, hashing, a loading dialog and shrinking text. The two public
 * dashify forms share a private splitter. The only shared data are the size limits and the number
 * pattern.
 */
package com.alteto.jiucai.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alteto.jiucai.R;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用工具
 */
public final class TeslaUtil {

	/** 文字自适应的最小、最大字号(sp) */
	private static final float MIN_TEXT_SIZE = 10;
	private static final float MAX_TEXT_SIZE = 14;

	/**
	 * An optional sign, digits and an optional fraction. Used with find, so the first such number
	 * anywhere in the string decides the color.
	 */
	private static final Pattern SIGNED_NUMBER = Pattern.compile("[-+]?\\d+(\\.\\d+)?");

	/**
	 * 跳转页面
	 * 
	 * @param ctx 非Activity时以新任务启动
	 * @param cls 目标页面
	 * @param kv 成对的键、值，作为String附加数据
	 */
	public static void gotoActivity(Context ctx, Class<?> cls, String... kv) {
		Intent intent = new Intent(ctx, cls);
		// Stepping by two and stopping at i + 1 < length drops a trailing key that has no value.
		for (int i = 0; i + 1 < kv.length; i += 2) {
			intent.putExtra(kv[i], kv[i + 1]);
		}
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
		// otherwise startActivity throws.
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Requires an actual connection; having no active network gives false.
		return info != null && info.isConnected();
	}

	/**
	 * 密码单向加密(MD5，小写十六进制)
	 */
	public static String encodePwd(String plain) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(plain.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns negative bytes into 128–255, so each byte prints as two
				// hex digits; 16 digest bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception ex) {
			// MD5 and UTF-8 are required on every Java platform, so this only wraps checked
			// exceptions into an unchecked one.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * 手机号按3-4-4分段显示，如138-0013-8000
	 */
	public static String dashifyMobile(String mobile) {
		return dashify(mobile, 3, 7);
	}

	/**
	 * 身份证号按6-8-4分段显示(地区-出生日期-顺序码)
	 */
	public static String dashify(String certNo) {
		// An 18-character number becomes 6, 8 and 4 characters joined by two dashes.
		return dashify(certNo, 6, 14);
	}

	private static String dashify(String text, int... breaks) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			for (int b : breaks) {
				// A dash goes before the character at each break index, so breaks 6 and 14 put
				// dashes before the 7th and 15th characters. Text shorter than a break simply gets
				// fewer dashes.
				if (i == b) {
					sb.append('-');
				}
			}
			sb.append(text.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * 按涨跌设置文字颜色：正数红色，负数绿色，零或无法识别("--"等)为深灰
	 * 
	 * @param value 如"+1.2"、"-0.5%"、"1,234.00"
	 */
	public static void colorify(Context ctx, String value, TextView tv) {
		int colorId = R.color.gy_dark;
		if (value != null) {
			// Commas are removed first, so "1,234.00" reads as 1234.00 and not 1. "-0.5%" matches
			// -0.5 and turns green, while "--" has no digit and stays grey.
			Matcher m = SIGNED_NUMBER.matcher(value.replace(",", ""));
			if (m.find()) {
				double d = Double.parseDouble(m.group());
				if (d > 0) {
					colorId = R.color.gy_red;
				} else if (d < 0) {
					colorId = R.color.gy_green;
				}
			}
		}
		tv.setTextColor(ctx.getResources().getColor(colorId));
	}

	/**
	 * 是否交易时段：北京时间周一至周五 9:30-11:30、13:00-15:00
	 */
	public static boolean isTradingTime() {
		// Uses Shanghai time whatever the device's zone; only the weekday and clock time are
		// checked.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
		int day = cal.get(Calendar.DAY_OF_WEEK);
		if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
			return false;
		}
		int minutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
		// Minutes since midnight: 570 to 689 and 780 to 899 count. 11:30 is 690, which is already
		// outside.
		return (minutes >= 9 * 60 + 30 && minutes < 11 * 60 + 30)
				|| (minutes >= 13 * 60 && minutes < 15 * 60);
	}

	/**
	 * 创建加载中对话框(旋转图标加提示文字)，由调用方show/dismiss
	 */
	public static Dialog createLoadingDialog(Context ctx) {
		View view = LayoutInflater.from(ctx).inflate(R.layout.loading_dialog, null);
		View dialogView = view.findViewById(R.id.dialog_view);
		ImageView img = (ImageView) view.findViewById(R.id.img);
		img.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.loading_animation));

		Dialog dialog = new Dialog(ctx, R.style.loading_dialog);
		// Not cancelable, so Back doesn't close it and the caller must dismiss it.
		dialog.setCancelable(false);
		dialog.setContentView(dialogView);
		return dialog;
	}

	/**
	 * 文字超出宽度时按2sp逐级缩小字号(14sp至10sp)
	 */
	public static void formatTextByStr(Context ctx, TextView textView) {
		int textWidth = textView.getWidth();
		// 尚未布局时宽度为0，不处理
		if (textWidth <= 0) {
			return;
		}
		// Converts sp sizes to the pixel sizes that Paint measures with.
		float scaledDensity = ctx.getResources().getDisplayMetrics().scaledDensity;
		// The starting size comes from getTextSize, which is a pixel value. When it is 10 or less,
		// the start becomes 14 instead.
		float maxTextSize = textView.getTextSize();
		if (maxTextSize <= MIN_TEXT_SIZE) {
			maxTextSize = MAX_TEXT_SIZE;
		}
		int availableWidth = textWidth - textView.getPaddingLeft() - textView.getPaddingRight();
		String text = textView.getText().toString();

		Paint testPaint = new Paint();
		// A copy of the view's paint is measured, so trial sizes never touch the view's own paint.
		testPaint.set(textView.getPaint());
		float trySize = maxTextSize;
		testPaint.setTextSize(trySize * scaledDensity);
		// Each pass lowers the size by 2 and measures again at size times scaledDensity. It stops
		// when the text fits, when the size reaches 10, or when the height check below ends it
		// early.
		while (trySize > MIN_TEXT_SIZE && testPaint.measureText(text) > availableWidth) {
			trySize -= 2;
			Paint.FontMetrics fm = testPaint.getFontMetrics();
			// hei is roughly how many lines of the current font fit in the view's height, and wid
			// is how many widths the text needs. When the lines that fit cover the widths needed
			// and number at least 1.75, the loop stops at the current size.
			float hei = (float) (textView.getHeight() / (Math.ceil(fm.descent - fm.top) + 2));
			float wid = testPaint.measureText(text) / availableWidth;
			if (hei >= wid && hei >= 1.75) {
				break;
			}
			if (trySize <= MIN_TEXT_SIZE) {
				trySize = MIN_TEXT_SIZE;
				break;
			}
			testPaint.setTextSize(trySize * scaledDensity);
		}
		// Capped at 14, then passed to setTextSize, which reads the value as sp.
		if (trySize > MAX_TEXT_SIZE) {
			trySize = MAX_TEXT_SIZE;
		}
		textView.setTextSize(trySize);
	}

	/**
	 * 当前应用的包信息，失败时返回null
	 */
	public static PackageInfo getPackageInfo(Context ctx) {
		try {
			// Flags 0 is enough for fields such as versionName and versionCode. Any failure gives
			// null, which CrashUtils checks for.
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 文字加下划线
	 */
	public static void setUnderLine(TextView tv) {
		// OR-ing keeps the paint flags that are already set.
		tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}
}
