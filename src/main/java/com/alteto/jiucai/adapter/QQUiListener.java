/*
 * Closes the given activity once the share panel reports any outcome: cancel, completion and error
 * all go through the same guarded finishing step.
 */
package com.alteto.jiucai.adapter;

import android.app.Activity;

import com.alteto.jiucai.handler.FinishHandler;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * 打开分享面板的监听类
 * 
 */
public class QQUiListener implements IUiListener {
	private Activity mActivity;

	public QQUiListener(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onCancel() {
		finishActivity();
	}

	@Override
	public void onComplete(Object response) {
		finishActivity();
	}

	@Override
	public void onError(UiError error) {
		finishActivity();
	}
	
	private void finishActivity(){
		// A null activity, or one already finishing, is skipped, so a late callback does not start
		// a second finish; otherwise FinishHandler is run with the value 500.
		if (mActivity != null && !mActivity.isFinishing()) {
			new FinishHandler(mActivity, 500).run();
		}
	}
}
