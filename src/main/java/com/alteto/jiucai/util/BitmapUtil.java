/*
 * Helpers that turn views into bitmaps and prepare images for sharing. takeScreenShot chains
 * screenShot, an optional pressWaterMark and FileUtil to write a PNG and return its path.
 * mergeVBitmap stacks two images, convertBitmap2Bytes shrinks an image into JPEG bytes under a
 * size cap, and the loaders read from a content Uri or hand a URL to FinalBitmap. The drawing
 * methods return new bitmaps and leave their inputs unchanged.
 */
package com.alteto.jiucai.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.alteto.jiucai.R;

import net.tsz.afinal.FinalBitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * 图片工具：截图、水印、拼接、压缩、加载
 */
public final class BitmapUtil {

	/** 微信缩略图上限32KB */
	private static final int MAX_THUMB_BYTES = 32 * 1024;

	/**
	 * 把View画到图片上(白底)；View还没有大小时先测量布局
	 */
	public static Bitmap screenShot(View view) {
		int width = view.getWidth();
		int height = view.getHeight();
		// A view that has not been laid out reports 0. Measuring it at natural size and laying it
		// out at the origin gives it a size to draw at.
		if (width <= 0 || height <= 0) {
			int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(spec, spec);
			// Clamped to 1 because Bitmap.createBitmap throws on a zero width or height.
			width = Math.max(view.getMeasuredWidth(), 1);
			height = Math.max(view.getMeasuredHeight(), 1);
			view.layout(0, 0, width, height);
		}
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// White fill comes first, so transparent parts of the view are not transparent in the
		// image.
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		return bmp;
	}

	/**
	 * 截图并保存为临时PNG文件
	 * 
	 * @param watermark 是否加上水印文字
	 * @return 文件路径
	 */
	public static String takeScreenShot(View view, boolean watermark) {
		Context ctx = view.getContext();
		Bitmap bmp = screenShot(view);
		if (watermark) {
			bmp = pressWaterMark(bmp, ctx.getString(R.string.lbl_watermark));
		}
		File file = FileUtil.getTmpPngFile(ctx);
		FileUtil.saveBitmap(bmp, file);
		return file.getAbsolutePath();
	}

	/**
	 * 在图片右下角加上半透明的水印文字，返回新图片
	 */
	public static Bitmap pressWaterMark(Bitmap src, String text) {
		// Canvas needs a mutable bitmap, hence the copy; src is not changed.
		Bitmap bmp = src.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.argb(128, 128, 128, 128));
		// Text size is 1/24 of the width with a 12 px floor. A 720 px wide image gets 30 px text,
		// placed 15 px in from the right and bottom edges.
		paint.setTextSize(Math.max(bmp.getWidth() / 24f, 12f));
		float margin = paint.getTextSize() / 2;
		float x = bmp.getWidth() - paint.measureText(text) - margin;
		float y = bmp.getHeight() - margin;
		// When the text is wider than the image, x is clamped to 0 and the text runs off the right
		// edge.
		canvas.drawText(text, Math.max(x, 0), y, paint);
		return bmp;
	}

	/**
	 * 上下拼接两张图片(宽度取较宽者，空白处为白色)
	 */
	public static Bitmap mergeVBitmap(Bitmap top, Bitmap bottom) {
		int width = Math.max(top.getWidth(), bottom.getWidth());
		// A 720x100 top and a 600x200 bottom give a 720x300 result, with a 120 px white strip to
		// the right of the bottom image.
		Bitmap bmp = Bitmap.createBitmap(width, top.getHeight() + bottom.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(top, 0, 0, null);
		// The bottom image is drawn left-aligned, starting just below the top image.
		canvas.drawBitmap(bottom, 0, top.getHeight(), null);
		return bmp;
	}

	/**
	 * 从Uri读出图片，失败返回null
	 */
	public static Bitmap decodeUriAsBitmap(Context ctx, Uri uri) {
		InputStream in = null;
		try {
			in = ctx.getContentResolver().openInputStream(uri);
			// decodeStream returns null for data it cannot decode. Exceptions are logged and also
			// give null.
			return BitmapFactory.decodeStream(in);
		} catch (Exception ex) {
			LogUtil.e("读取图片失败: " + uri, ex);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * 压缩为JPEG字节(微信缩略图)，逐步降低质量、缩小尺寸，直到不超过32KB
	 */
	public static byte[] convertBitmap2Bytes(Bitmap bmp) {
		Bitmap current = bmp;
		while (true) {
			// Each pass tries quality 90, 70, 50 and 30 and returns the first result at or under
			// 32 KB. If none fits, both sides are halved and the pass repeats.
			for (int quality = 90; quality >= 30; quality -= 20) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				current.compress(Bitmap.CompressFormat.JPEG, quality, out);
				// The 1-pixel check ends the loop: once either side is 1, the bytes are returned
				// even if they are over the limit.
				if (out.size() <= MAX_THUMB_BYTES || current.getWidth() <= 1 || current.getHeight() <= 1) {
					return out.toByteArray();
				}
			}
			current = Bitmap.createScaledBitmap(current, Math.max(current.getWidth() / 2, 1),
					Math.max(current.getHeight() / 2, 1), true);
		}
	}

	/**
	 * 异步加载网络图片到ImageView，url为空时不加载
	 */
	public static void loadImageFromUrl(Context ctx, String url, ImageView imageView) {
		// For a null or empty URL the ImageView keeps what it already shows.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		FinalBitmap.create(ctx).display(imageView, url);
	}
}
