/*
 * Logs a user in by mobile number and password, or forwards to the forgot-password and sign-up
 * screens. When the session already holds a mobile number, it is shown read-only and used for
 * login; otherwise the user types one, which is validated first. The password is validated,
 * encoded by TeslaUtil.encodePwd and posted by LoginTask. On business success LoginTask replaces
 * the session's user id, token and profile, refreshes the lock time and opens BridgeActivity.
 */
package com.alteto.jiucai;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.util.ValidatorUtil;
import com.alteto.jiucai.widget.BackOnClickListener;
import com.alteto.jiucai.widget.BaseActivity;
import com.alteto.jiucai.widget.EditTextWithDel;
import com.alteto.jiucai.widget.PasswordKeyListener;
import com.alteto.jiucai.widget.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 登录专用Activity
 * 
 */
public class LoginActivity extends BaseActivity {

	@ViewInject(id = R.id.view_mobile_no)
	TextView viewMobileNo;

	@ViewInject(id = R.id.txt_mobile_no)
	EditTextWithDel txtMobileNo;

	@ViewInject(id = R.id.txt_logon_pwd)
	EditTextWithDel txtLogonPwd;

	/**
	 * The click attribute makes afinal's ViewInject route taps on these three views to
	 * doClickEvent.
	 */
	@ViewInject(click = "doClickEvent", id = R.id.btn_login)
	Button btnLogin;

	@ViewInject(click = "doClickEvent", id = R.id.txt_forget_pwd)
	TextView txtForgetPwd;

	@ViewInject(click = "doClickEvent", id = R.id.txt_signin)
	TextView txtSignin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		txtMobileNo.setPrefixDrawable(R.drawable.ic_mobile);
		txtLogonPwd.setPrefixDrawable(R.drawable.ic_lock);

		TitleView titleView = (TitleView) findViewById(R.id.titleView1);
		titleView.setBackOnClickListener(new BackOnClickListener(this));
		titleView.setTitleText(R.string.title_activity_login);

		// Wrapping the label in <u> and passing it through Html.fromHtml underlines the link text.
		txtForgetPwd.setText(Html.fromHtml("<u>"
				+ getResources().getString(R.string.lbl_forget_pwd) + "</u>"));
		txtSignin.setText(Html.fromHtml("<u>"
				+ getResources().getString(R.string.lbl_signin) + "</u>"));

		// A stored number shows the read-only label; without one the editable field is shown
		// instead.
		String mobileNo = mSessionMgr.getUserProfile().getMobileNo();
		if (TextUtils.isEmpty(mobileNo)) {
			viewMobileNo.setVisibility(View.GONE);
			txtMobileNo.setVisibility(View.VISIBLE);
		} else {
			viewMobileNo.setText(mobileNo);

			txtMobileNo.setVisibility(View.GONE);
			viewMobileNo.setVisibility(View.VISIBLE);
		}
		
		txtLogonPwd.setKeyListener(new PasswordKeyListener());
		
	}

	/**
	 * Both link targets finish this activity after starting the next one, so it is not left
	 * beneath them in the back stack.
	 */
	public void doClickEvent(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			doLogin();
			break;
		case R.id.txt_forget_pwd:
			TeslaUtil.gotoActivity(this, ForgetActivity.class);
			finish();
			break;
		case R.id.txt_signin:
			TeslaUtil.gotoActivity(this, SigninActivity.class);
			finish();
			break;
		}
	}

	private void doLogin() {
		// A stored number takes precedence; the typed field is only read and validated when the
		// session has none.
		String strMobileNo = mSessionMgr.getUserProfile().getMobileNo();
		if (TextUtils.isEmpty(strMobileNo)) {
			strMobileNo = txtMobileNo.getText().toString().trim();
			if (!ValidatorUtil.checkMobileNo(strMobileNo)) {
				ToastUtil.show(this, R.string.lbl_bad_mobile_no);
				return;
			}
		}

		// The password is trimmed before validation, so leading and trailing spaces never reach
		// the server.
		String strPassword = txtLogonPwd.getText().toString().trim();
		if (!ValidatorUtil.checkPassword(strPassword)) {
			ToastUtil.show(this, R.string.lbl_bad_pwd_format);
		} else {
			// params[0] is the mobile number and params[1] the encoded password, the order doTask
			// reads them in.
			new LoginTask(LoginActivity.this).execute(strMobileNo,
					TeslaUtil.encodePwd(strPassword));
		}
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

	class LoginTask extends MyAsyncTask {

		public LoginTask(Context context) {
			super(context);
		}

		@Override
		protected String doTask(String... params) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("mobile_no", params[0]);
			data.put("password", params[1]);

			// The number and encoded password become the request data, wrapped by Request together
			// with the context and posted synchronously.
			return HttpUtil.postSync("https://www.service.example/api/v1/users/login.json", new Request(mContext,
					data).getParams());
		}

		@Override
		protected void onBizSuccess(Response resp) {

			// 判断用户是否改变,清除不必要的数据
			if (!mSessionMgr.isSameUser(resp.getDataString("user_id")))
				mSessionMgr.clearPrivatePrefs();

			mSessionMgr.setUserId(resp.getDataString("user_id"));
			mSessionMgr.setUserToken(resp.getDataString("token"));

			// The old profile is dropped, then id, mobileNo and name are written as key/value
			// pairs taken from the response.
			mSessionMgr.clearUserProfile();
			mSessionMgr.updateUserProfiles("id",
					resp.getDataString("user_id"), "mobileNo",
					resp.getDataString("mobile_no"), "name",
					resp.getDataString("name"));
			

			// 刷新锁定时间
			new LockPatternUtils(LoginActivity.this).refreshLockedTime(true);

			// Finishing keeps the login screen from reappearing on back from BridgeActivity.
			TeslaUtil.gotoActivity(LoginActivity.this, BridgeActivity.class);
			finish();
		}

	}
}
