/*
 * Handler whose run() finishes the given activity after a delay, 1500 ms by default, unless it is
 * null or already finishing.
 */
package com.alteto.jiucai.handler;

import android.app.Activity;
import android.os.Handler;

public class FinishHandler extends Handler {
	static final int DELAY_TIME = 1500;
	private Activity mActivity;
	private int mDelayTime;

	/**
	 * 关闭响应页面，延时默认1500毫秒
	 * @param activity 执行关闭操作的活动
	 */
	public FinishHandler(Activity activity) {
		this(activity, DELAY_TIME);
	}
	
	/**
	 * @param activity 执行关闭操作的活动
	 * @param delayTime 延时毫秒数，大于0
	 */
	public FinishHandler(Activity activity, int delayTime) {
		this.mActivity = activity;
		this.mDelayTime = delayTime;
	}
	
	public void run() {
		this.postDelayed(new Runnable() {
			public void run() {
				// Checked only when the delay ends, so a close during the wait does not finish the
				// activity a second time.
				if(mActivity != null && !mActivity.isFinishing()){
					mActivity.finish();
				}
			}
		}, mDelayTime);
	}
}
