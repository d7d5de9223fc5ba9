/*
 * Acts as the start screen. On each resume, and on each tap of the text, it checks for a network
 * connection and runs QueryUserInfoTask. After that task succeeds, it waits one second, opens
 * HomeActivity and finishes itself. Without a network it shows a tap-to-reload label instead.
 */
package com.alteto.jiucai;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.task.QueryUserInfoTask;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.widget.BaseActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 自定义开始页面
 */
public class BridgeActivity extends BaseActivity {
	
	TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bridge);
		textView = (TextView)findViewById(R.id.textView1);
		// A tap shows the loading label and retries, which is the way out of the no-network state.
		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				textView.setText(R.string.lbl_loading);
				loadUserInfo();
			}
		});
		Log.v("BridgeActivity", "onCreate");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("BridgeActivity", "onResume");
		// Loading starts on every resume, not only on creation.
		loadUserInfo();
		MobclickAgent.onPageStart(this.getClass().getName()); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}

	/**
	 * 加载用户信息
	 */
	private void loadUserInfo() {
		if (TeslaUtil.isNetworkAvailable(this)) {
			Log.i("BridgeActivity", "onResume is called");
			new QueryUserInfoTask(BridgeActivity.this) {
				@Override
				protected void childAfterSuccess(SessionManager sessionMrg,
						Response resp) {
					Log.v("BridgeActivity", "QueryUserInfoTask");
					try {
						// Waits 1000 ms before opening HomeActivity.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					TeslaUtil.gotoActivity(BridgeActivity.this,
							HomeActivity.class);
					Log.v("BridgeActivity", "QueryUserInfoTask1");
					// Finishing removes this screen from the back stack, so back from HomeActivity
					// does not return here.
					finish();
				}
			}.execute();
		} else {
			// The label's text changes, but a tap on it still runs loadUserInfo again.
			textView.setText(R.string.lbl_click_reload);
		}
	}
}
