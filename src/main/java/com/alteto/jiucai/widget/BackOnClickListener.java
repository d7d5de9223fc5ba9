/*
 * A click listener that finishes the activity given at construction, whichever view was clicked.
 */
package com.alteto.jiucai.widget;

import android.app.Activity;
import android.view.View;

/**
 * 标题栏返回按钮：关闭所在页面
 */
public class BackOnClickListener implements View.OnClickListener {

	private Activity mActivity;

	public BackOnClickListener(Activity activity) {
		this.mActivity = activity;
	}

	@Override
	public void onClick(View v) {
		mActivity.finish();
	}
}
