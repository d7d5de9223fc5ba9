/*
 * File helpers for the share flow: getTmpPngFile picks one fixed temporary path, and saveBitmap
 * writes a bitmap there as PNG.
 */
package com.alteto.jiucai.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具
 */
public final class FileUtil {

	/**
	 * 分享用的临时PNG文件(外部存储的应用缓存目录，不可用时为内部缓存目录)，每次覆盖
	 */
	public static File getTmpPngFile(Context ctx) {
		File dir = ctx.getExternalCacheDir();
		if (dir == null) {
			dir = ctx.getCacheDir();
		}
		// Creates the directory if it is missing; the file itself is created when it is first
		// written.
		dir.mkdirs();
		return new File(dir, "share_tmp.png");
	}

	/**
	 * 以PNG格式保存图片，成功返回true
	 */
	public static boolean saveBitmap(Bitmap bmp, File file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value has no effect. compress returns false when
			// encoding fails, and the stream is closed in finally either way.
			return bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException ex) {
			LogUtil.e("保存图片失败", ex);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
