/*
 * Routes app start to the guide, the bridge screen or sign-in, based on the session manager's
 * guided and logged-in flags, then closes itself.
 */
package com.alteto.jiucai;

import android.os.Bundle;

import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.widget.BaseActivity;

/**
 * 启动页：未引导→引导页，已登录→加载页，否则→注册登录页
 */
public class SplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		if (!mSessionMgr.isGuided()) {
			TeslaUtil.gotoActivity(this, GuideActivity.class);
		} else if (mSessionMgr.loggedin()) {
			TeslaUtil.gotoActivity(this, BridgeActivity.class);
		} else {
			TeslaUtil.gotoActivity(this, SigninActivity.class);
		}
		// Finishing removes the splash from the back stack, so Back on the next screen does not
		// return here.
		finish();
	}
}
