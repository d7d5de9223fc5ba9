/*
 * Shows one image full screen from the imageUrl extra and closes when the root layout is tapped.
 * The image is loaded with FinalBitmap, capped to the window size after clearing its cache. After
 * layout the draggable view is told the usable screen area, the window height less the status bar.
 */
package com.alteto.jiucai;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alteto.jiucai.widget.BaseActivity;
import com.alteto.jiucai.widget.DragImageView;
import com.umeng.analytics.MobclickAgent;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 帖子中大图浏览
 */
public class LargeImageActivity extends BaseActivity {

	@ViewInject(id = R.id.layout_image_root)
	LinearLayout layoutImageRoot;
	
	@ViewInject(id = R.id.imageView1)
	DragImageView imageView1;

	@ViewInject(id = R.id.imageView2)
	ImageView imageView2;
	private int window_width, window_height;// 窗口宽高
	private int state_height;// 状态栏的高度
	private ViewTreeObserver viewTreeObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_large_image);

		WindowManager manager = getWindowManager();
		window_width = manager.getDefaultDisplay().getWidth();
		window_height = manager.getDefaultDisplay().getHeight();
		
		String imageUrlString = getIntent().getStringExtra("imageUrl");
		
		// A missing or empty URL skips loading, leaving imageView1 without a picture; otherwise
		// each bitmap is limited to the window width and height.
		if( !TextUtils.isEmpty(imageUrlString) ){
			FinalBitmap fb = FinalBitmap.create(this);
			fb.clearCache();
			fb.configBitmapMaxWidth( window_width );
			fb.configBitmapMaxHeight( window_height );
			fb.configRecycleImmediately( true );
			fb.display( imageView1,  imageUrlString );
		}
		
		
		imageView1.setmActivity(this);
		viewTreeObserver = imageView1.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						// Global layout fires repeatedly, so the measurement repeats only while
						// state_height is still 0. Example: a 1920 px window with a 75 px status
						// bar gives setScreen_H(1845).
						if (state_height == 0) {
							// 获取状况栏高度
							Rect frame = new Rect();
							getWindow().getDecorView()
									.getWindowVisibleDisplayFrame(frame);
							state_height = frame.top;
							imageView1.setScreen_H(window_height - state_height);
							imageView1.setScreen_W(window_width);
						}

					}
				});
		
		
		// A tap anywhere on the root layout finishes the activity.
		layoutImageRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LargeImageActivity.this.finish();
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
