/*
 * Gets an image from the camera or a picker, can run the system crop action on it, and returns a
 * file Uri. The target file is fixed in onCreate. A successful camera, pick or crop step ends in
 * answer, which always reports that same file. The cancel button, or any click on something other
 * than the two capture buttons, returns RESULT_CANCELED.
 */
package com.alteto.jiucai;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.alteto.jiucai.widget.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 拍照或从相册选图，按需裁剪，结果以文件Uri返回（Intent.getData()）
 * 
 * 参数：fileName 文件名，cropFlag 是否裁剪，outputX/outputY 裁剪输出大小
 */
public class TakePhotoActivity extends BaseActivity {

	static final int REQ_CAMERA = 1;
	static final int REQ_PICK = 2;
	static final int REQ_CROP = 3;

	@ViewInject(id = R.id.btn_take_photo, click = "onClick")
	Button btnTakePhoto;

	@ViewInject(id = R.id.btn_pick, click = "onClick")
	Button btnPick;

	@ViewInject(id = R.id.btn_cancel, click = "onClick")
	Button btnCancel;

	// 照片保存的文件
	File mFile;
	/**
	 * Crop settings from the intent; outputX and outputY default to 0 when absent.
	 */
	boolean mCrop;
	int mOutputX, mOutputY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_photo);

		// A missing fileName extra yields the name null.jpg through string concatenation; an
		// existing file with the same name is overwritten.
		mFile = new File(getExternalFilesDir(null), getIntent().getStringExtra("fileName") + ".jpg");
		mCrop = getIntent().getBooleanExtra("cropFlag", false);
		mOutputX = getIntent().getIntExtra("outputX", 0);
		mOutputY = getIntent().getIntExtra("outputY", 0);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the photo straight to mFile, so nothing is needed from its result
			// intent.
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
			startActivityForResult(camera, REQ_CAMERA);
			break;
		case R.id.btn_pick:
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, REQ_PICK);
			break;
		default:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 取消拍照或选图时留在本界面
		if (resultCode != RESULT_OK) {
			return;
		}
		// The camera and crop steps have already written mFile, while a pick only supplies a
		// content Uri.
		switch (requestCode) {
		case REQ_CAMERA:
			afterPicked(Uri.fromFile(mFile));
			break;
		case REQ_PICK:
			afterPicked(data.getData());
			break;
		case REQ_CROP:
			answer();
			break;
		}
	}

	/** 需要裁剪且有裁剪程序时先裁剪，否则把图片原样存入文件 */
	private void afterPicked(Uri src) {
		if (mCrop) {
			Intent crop = new Intent("com.android.camera.action.CROP");
			crop.setDataAndType(src, "image/*");
			crop.putExtra("crop", "true");
			// Aspect equals output size, so 200 by 200 gives a square crop box scaled to 200x200
			// pixels.
			crop.putExtra("aspectX", mOutputX);
			crop.putExtra("aspectY", mOutputY);
			crop.putExtra("outputX", mOutputX);
			crop.putExtra("outputY", mOutputY);
			crop.putExtra("scale", true);
			// return-data false asks for the result in the EXTRA_OUTPUT file rather than as a
			// bitmap in the intent.
			crop.putExtra("return-data", false);
			crop.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
			// If no app handles the crop action, the image falls through uncropped.
			if (crop.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(crop, REQ_CROP);
				return;
			}
		}
		// A camera shot is already in mFile, so copying is needed only for picked images.
		if (!Uri.fromFile(mFile).equals(src)) {
			copy(src);
		}
		answer();
	}

	private void copy(Uri src) {
		try {
			InputStream in = getContentResolver().openInputStream(src);
			OutputStream out = new FileOutputStream(mFile);
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the stream; each chunk is written in order.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void answer() {
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(mFile)));
		finish();
	}
}
