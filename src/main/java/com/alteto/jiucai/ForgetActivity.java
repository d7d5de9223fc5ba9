/*
 * Resets a forgotten password in two server calls. First a captcha is requested for the entered
 * mobile number, then the number, the captcha and the new password are posted together.
 * doClickEvent is bound to both buttons and routes to sendCaptcha or doForget, which validate the
 * fields locally and start SendCaptchaTask or ForgetPwdTask. A successful captcha request disables
 * the send button and starts a 60-second countdown that re-enables it. A successful reset stores
 * the returned user id, token and profile in the session, then opens BridgeActivity and closes
 * this screen.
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
 * 找回密码
 */
public class ForgetActivity extends BaseActivity {

	@ViewInject(id = R.id.txt_mobile_no)
	EditTextWithDel txtMobileNo;
	@ViewInject(id = R.id.txt_captcha)
	EditTextWithDel txtCaptcha;
	@ViewInject(id = R.id.txt_password)
	EditTextWithDel txtPassword;
	@ViewInject(id = R.id.btn_send_captcha, click = "doClickEvent")
	Button btnSend;
	@ViewInject(id = R.id.btn_next_step, click = "doClickEvent")
	TextView btnNextStep;
	@ViewInject(id = R.id.txt_add_or_update)
	TextView txtAddOrUpdate;
	@ViewInject(id = R.id.txt_two_mixedin)
	TextView txtTwoMixedin;
	/**
	 * These two marker drawables are loaded in onCreate and swapped onto the password-rule hint
	 * labels as the user types.
	 */
	Drawable mGreenMarker;
	Drawable mGrayMarker;

	/**
	 * Counts down 60 seconds in 1-second ticks. onTick integer-divides the remaining milliseconds,
	 * so 59400 ms is shown as 59 seconds.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {

		public void onTick(long millisUntilFinished) {
			btnSend.setText("剩余" + millisUntilFinished / 1000 + "秒");
		}

		// In the shown code only this callback re-enables the send button, and only
		// SendCaptchaTask.onBizSuccess disables it.
		public void onFinish() {
			btnSend.setText(R.string.txt_reget_captcha);
			btnSend.setEnabled(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		// 密码提示
		mGreenMarker = getResources().getDrawable(R.drawable.ic_green_mark);
		mGrayMarker = getResources().getDrawable(R.drawable.ic_gray_mark);
		// 手机号
		txtMobileNo.setPrefixDrawable(R.drawable.ic_mobile);
		txtMobileNo.clearFocus();
		// 密码
		txtPassword.setPrefixDrawable(R.drawable.ic_lock);
		TitleView titleView = (TitleView) findViewById(R.id.titleView1);
		titleView.setBackOnClickListener(new BackOnClickListener(this));
		titleView.setTitleText(R.string.title_activity_forget);
		txtPassword.setKeyListener(new PasswordKeyListener());
		txtPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {// 输入情况

				// The hints test the trimmed text, which is the same form that doForget validates
				// and sends.
				String str = s.toString().trim();
				// A length from 8 to 16 inclusive turns the length hint green: 7 characters stays
				// gray, 8 and 16 are green, and 17 is gray again. These hints only guide the user;
				// submission is gated separately by ValidatorUtil.checkPassword.
				if (str.length() >= 8 && str.length() <= 16) {
					txtAddOrUpdate.setCompoundDrawablesWithIntrinsicBounds(mGreenMarker, null, null, null);
				} else
					txtAddOrUpdate.setCompoundDrawablesWithIntrinsicBounds(mGrayMarker, null, null, null);
				if (ValidatorUtil.isMixedinString(str)) {
					txtTwoMixedin.setCompoundDrawablesWithIntrinsicBounds(mGreenMarker, null, null, null);
				} else
					txtTwoMixedin.setCompoundDrawablesWithIntrinsicBounds(mGrayMarker, null, null, null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	/**
	 * 找回密码
	 * 
	 * @param view
	 */
	public void doClickEvent(View view) {
		switch (view.getId()) {
		case R.id.btn_send_captcha:// 发送验证码
			sendCaptcha();
			break;
		case R.id.btn_next_step:// 下一步
			doForget();
			break;
		default:
			break;
		}
	}

	class ForgetPwdTask extends MyAsyncTask {
		public ForgetPwdTask(Context context) {
			super(context);
		}

		@Override
		protected String doTask(String... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("mobile_no", params[0]);
			map.put("captcha", params[1]);
			map.put("password", params[2]);

			String url = "https://www.demo-app.example/api/v1/users/forget_pwd.json";
			return HttpUtil.postSync(url, new Request(ForgetActivity.this, map).getParams());
		}

		@Override
		protected void onBizSuccess(Response resp) {
			// 跟最后登陆的用户比较，不一样就清空
			if (!mSessionMgr.isSameUser(resp.getDataString("user_id"))) {
				mSessionMgr.clearPrivatePrefs();
			}
			mSessionMgr.setUserId(resp.getDataString("user_id"));
			mSessionMgr.setUserToken(resp.getDataString("token"));
			// 保存用户信息
			mSessionMgr.updateUserProfiles("id", resp.getDataString("user_id"), "mobileNo",
					resp.getDataString("mobile_no"), "name", resp.getDataString("name"));

			ToastUtil.show(ForgetActivity.this, R.string.lbl_find_pwd_ok);

			new LockPatternUtils(ForgetActivity.this).refreshLockedTime(true);

			// 首页
			TeslaUtil.gotoActivity(ForgetActivity.this, BridgeActivity.class);
			// finish is called after BridgeActivity is started, so pressing back does not return
			// to the reset form.
			finish();
		}
	}

	/**
	 * 调用密码找回
	 * 
	 * @return void
	 */
	private void doForget() {
		String strMobileNo = txtMobileNo.getText().toString().trim();
		// The checks run in the order mobile number, captcha, password. The first failure shows
		// its own toast, and no request is made.
		if (!ValidatorUtil.checkMobileNo(strMobileNo)) {
			ToastUtil.show(this, R.string.lbl_bad_mobile_no);
		} else {
			String strCaptcha = txtCaptcha.getText().toString().trim();
			if (!ValidatorUtil.checkCaptcha(strCaptcha)) {
				ToastUtil.show(this, R.string.lbl_bad_captcha);
			} else {
				String strPassword = txtPassword.getText().toString().trim();
				if (!ValidatorUtil.checkPassword(strPassword)) {
					ToastUtil.show(this, R.string.lbl_bad_pwd_format);
				} else {
					// The password passes through TeslaUtil.encodePwd here, so params[2] in
					// ForgetPwdTask holds the encoded form rather than the typed text.
					new ForgetPwdTask(this).execute(strMobileNo, strCaptcha, TeslaUtil.encodePwd(strPassword));
				}
			}
		}
	}

	class SendCaptchaTask extends MyAsyncTask {
		public SendCaptchaTask(Context context) {
			super(context);
		}

		@Override
		protected String doTask(String... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("sms_type", "forget");
			map.put("mobile_no", params[0]);
			String url = "https://www.demo-app.example/api/v1/captchas/send.json";
			return HttpUtil.postSync(url, new Request(mContext, map).getParams());
		}

		@Override
		protected void onBizSuccess(Response response) {
			// If the captcha request fails, this callback does not run and the button stays
			// enabled, so the user can retry at once.
			btnSend.setEnabled(false);
			countDownTimer.start();
		}
	}

	/**
	 * 发送验证码
	 */
	private void sendCaptcha() {
		String strMobileNo = txtMobileNo.getText().toString().trim();

		if (!ValidatorUtil.checkMobileNo(strMobileNo)) {
			ToastUtil.show(this, R.string.lbl_bad_mobile_no);
		} else {
			new SendCaptchaTask(this).execute(strMobileNo);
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

	@Override
	protected void onDestroy() {
		// Cancelling before super.onDestroy stops further ticks from writing to the button after
		// the screen is gone.
		countDownTimer.cancel();
		super.onDestroy();
	}
}
