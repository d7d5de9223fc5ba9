/*
 * Lets a signed-in user set a new login password using an SMS code sent to the mobile number held
 * in the session. The send button posts a code request through SendCaptchaTask. Once the server
 * accepts it, the button is disabled while a 60-second countdown runs and is re-enabled when the
 * countdown ends. While the user types, a text watcher turns two password-rule markers green or
 * gray. The next-step button validates the code and the password, encodes the password and posts
 * all three through ResetPwdTask, whose success stores the returned token.
 */
package com.alteto.jiucai;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.handler.FinishHandler;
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

public class ResetPwdActivity extends BaseActivity {

	@ViewInject(id = R.id.txt_mobile_no, click = "doClickEvent")
	TextView txtMobileNo;
	@ViewInject(id = R.id.txt_captcha)
	EditTextWithDel txtCaptcha;
	@ViewInject(id = R.id.btn_send_captcha, click = "doClickEvent")
	Button btnSend;
	@ViewInject(id = R.id.txt_password)
	EditTextWithDel txtPassword;
	@ViewInject(id = R.id.txt_add_or_update)
	TextView txtAddOrUpdate;
	@ViewInject(id = R.id.txt_two_mixedin)
	TextView txtTwoMixedin;
	@ViewInject(id = R.id.btn_next_step, click = "doClickEvent")
	TextView btnNextStep;
	
	/**
	 * Green marks a satisfied password rule and gray an unmet one; both are loaded in onCreate
	 * before the watcher can use them.
	 */
	Drawable mGreenMarker;
	Drawable mGrayMarker;
	
	/**
	 * Runs for 60 s in 1 s steps and is started only after a successful send, so the button stays
	 * disabled for that minute.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division floors the remaining time, e.g. 42750 ms shows 42 seconds.
			btnSend.setText("剩余" + millisUntilFinished / 1000 + "秒");
		}

		@Override
		public void onFinish() {
			btnSend.setText(R.string.txt_reget_captcha);
			// Re-enables the button that onBizSuccess disabled, so a new code can be requested.
			btnSend.setEnabled(true);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pwd);
		// Shows the number that codes are sent to; it comes from the session profile, not from
		// user input.
		txtMobileNo.setText("韭菜账号：" + mSessionMgr.getUserProfile().getMobileNo());

		TitleView titleView = (TitleView) findViewById(R.id.titleView1);
		titleView.setTitleText(R.string.title_activity_reset_pwd);
		titleView.setBackOnClickListener(new BackOnClickListener(this));
		
		mGreenMarker = getResources().getDrawable(R.drawable.ic_green_mark);
		mGrayMarker = getResources().getDrawable(R.drawable.ic_gray_mark);
		
		txtPassword.setPrefixDrawable(R.drawable.ic_lock);
		txtPassword.setKeyListener(new PasswordKeyListener()); // 密码输入框的监听组件
		txtPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = s.toString().trim();
				// A trimmed length of 8 to 16 inclusive counts as met, e.g. 7 characters stays
				// gray and 16 turns green; this only drives the marker, while the check before
				// submitting is done separately in doForget.
				if(str.length() >= 8 && str.length() <= 16){
					txtAddOrUpdate.setCompoundDrawablesWithIntrinsicBounds(mGreenMarker, null, null, null);
				} else{
					txtAddOrUpdate.setCompoundDrawablesWithIntrinsicBounds(mGrayMarker, null, null, null);
				}
				if(ValidatorUtil.isMixedinString(str)){
					txtTwoMixedin.setCompoundDrawablesWithIntrinsicBounds(mGreenMarker, null, null, null);
				} else{
					txtTwoMixedin.setCompoundDrawablesWithIntrinsicBounds(mGrayMarker, null, null, null);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	/**
	 * Bound through the ViewInject click attributes; the mobile-number view also routes here but
	 * falls to the default branch.
	 */
	public void doClickEvent(View v){
		switch (v.getId()) {
		case R.id.btn_send_captcha:
			sendCaptcha();
			break;
		case R.id.btn_next_step:
			doForget();
			break;
		default:
			break;
		}
	}

	// 发送验证码
	private void sendCaptcha() {
		// The number is validated before any request is made, so a bad profile number only shows a
		// toast.
		String strMobileNo = mSessionMgr.getUserProfile().getMobileNo();
		if (!ValidatorUtil.checkMobileNo(strMobileNo)) {
			ToastUtil.show(this, R.string.lbl_bad_mobile_no);
		} else {
			new SendCaptchaTask(this).execute(strMobileNo);
		}
	}

	// 异步发送验证码
	class SendCaptchaTask extends MyAsyncTask {
		public SendCaptchaTask(Context context) {
			super(context);
		}
		@Override
		protected String doTask(String... params) {
			Map<String, String> data = new HashMap<String, String>();
			// Tells the server which flow the code is for.
			data.put("sms_type", "resetPwd");
			data.put("mobile_no", params[0]);
			return HttpUtil.postSync(
					"https://api.stock-app.example/api/v1/captchas/send.json",
					new Request(mContext, data).getParams());
		}
		@Override
		protected void onBizSuccess(Response resp) {
			// The button is disabled only after the server accepts the request, so a failed
			// request leaves it usable for a retry.
			btnSend.setEnabled(false);
			countDownTimer.start();
		}
	} 
	
	private void doForget() {
		// 检测验证码
		String strCaptcha = txtCaptcha.getText().toString().trim();
		// Checks run in order and stop at the first failure, so only one toast shows.
		if (!ValidatorUtil.checkCaptcha(strCaptcha)) {
			ToastUtil.show(this, R.string.lbl_bad_captcha);
			return;
		}

		// 检测新密码有效性
		String strPassword = txtPassword.getText().toString().trim();
		if (!ValidatorUtil.checkPassword(strPassword)) {
			ToastUtil.show(this, R.string.lbl_bad_newpwd_format);
			return;
		}

		// 异步执行
		final String mobileNo = mSessionMgr.getUserProfile().getMobileNo();
		// The argument order must match the p[0], p[1], p[2] reads in ResetPwdTask; the password
		// is sent encoded, never as typed.
		new ResetPwdTask(this).execute(mobileNo, strCaptcha, TeslaUtil.encodePwd(strPassword));
	}

	// 异步找回密码
	class ResetPwdTask extends MyAsyncTask {
		public ResetPwdTask(Context context) {
			super(context);
		}
		@Override
		protected String doTask(String... p) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("mobile_no", p[0]);
			data.put("captcha", p[1]);
			data.put("password", p[2]);
			return HttpUtil.postSync(
					"https://api.stock-app.example/api/v1/users/reset_pwd.json",
					new Request(ResetPwdActivity.this, data).getParams());
		}
		@Override
		protected void onBizSuccess(Response resp) {
			// The token returned by the reset replaces the session token before the success toast
			// and FinishHandler run.
			mSessionMgr.setUserToken(resp.getDataString("token"));
			ToastUtil.show(ResetPwdActivity.this, R.string.lbl_reset_pwd_ok);
			new FinishHandler(ResetPwdActivity.this).run();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Uses the same lock hooks as the other screens here: checkLock on resume and
		// refreshLockedTime(false) on pause.
		new LockPatternUtils(this).checkLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		new LockPatternUtils(this).refreshLockedTime(false);
	}
}
