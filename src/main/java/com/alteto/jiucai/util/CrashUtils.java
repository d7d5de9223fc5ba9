/*
 * Writes one crash report per call as a text file: the time, the app version, device fields, then
 * the stack trace. Failures while writing are logged rather than thrown.
 */
package com.alteto.jiucai.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃日志工具
 */
public final class CrashUtils {

	/**
	 * 把设备、应用信息和异常堆栈写到外部存储的应用目录(crash/crash-时间.log)；ctx为null时不处理
	 */
	public static void saveCrashInfoToSDCard(Context ctx, Throwable ex) {
		if (ctx == null) {
			return;
		}
		File dir = ctx.getExternalFilesDir("crash");
		// getExternalFilesDir returns null when shared storage is unavailable; the report then
		// goes under internal files.
		if (dir == null) {
			dir = new File(ctx.getFilesDir(), "crash");
		}
		dir.mkdirs();
		// Timestamps are to the second, so two reports in the same second share a name and the
		// later one overwrites the earlier.
		String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date());
		File file = new File(dir, "crash-" + time + ".log");

		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileOutputStream(file));
			pw.println("time=" + time);
			PackageInfo pi = TeslaUtil.getPackageInfo(ctx);
			// The version lines are left out when package info can't be read.
			if (pi != null) {
				pw.println("versionName=" + pi.versionName);
				pw.println("versionCode=" + pi.versionCode);
			}
			pw.println("manufacturer=" + Build.MANUFACTURER);
			pw.println("model=" + Build.MODEL);
			pw.println("release=" + Build.VERSION.RELEASE);
			pw.println("sdk=" + Build.VERSION.SDK_INT);
			pw.println();
			ex.printStackTrace(pw);
		} catch (Exception e) {
			LogUtil.e("保存崩溃日志失败", e);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}
}
