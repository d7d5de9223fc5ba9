/*
 * Second step of mobile sign-up. The screen shows the phone number and captcha carried over from
 * the previous screen, takes a password, and posts all three to the sign-up endpoint. A 60-second
 * countDownTimer keeps the resend link disabled. The timer starts in onCreate and again after each
 * successful SendCaptchaTask, and its onFinish re-enables the link. confirmSignIn checks the
 * number, captcha, password and agreement box in that order and stops at the first failure with a
 * toast. On success, MobileSigninTask stores the new user's id, token and profile, resets local
 * state and opens BridgeActivity.
 */
package com.alteto.jiucai;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.alteto.jiucai.widget.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 下一步,验证添加密码
 *
 */
public class MobileSigninNextActivity extends BaseActivity {

	/**
	 * Taken from the "mobilenum" extra; this is the value the resend task posts, while
	 * confirmSignIn re-reads the number from txtMobileNum.
	 */
	private String mobileNum;
	@ViewInject(id = R.id.txt_mobileNum)
	TextView txtMobileNum;
	@ViewInject(id = R.id.editText_authcode)
	EditText editTextAuthCode;
	@ViewInject(id = R.id.editText_signincode)
	EditText editTextSigninCode;
	@ViewInject(click = "doClickEvent",id=R.id.button_confirm)
	Button buttonConfirm;
	@ViewInject(click = "doClickEvent",id=R.id.txt_sendagain)
	TextView btnSendAgain;
	@ViewInject(click = "doClickEvent", id = R.id.txt_agree_des)
	TextView txtAgreeDes;

	@ViewInject(id = R.id.checkBox_agree)
	CheckBox checkBox_agree;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobilesignin_next);

		mobileNum = getIntent().getStringExtra("mobilenum");
		txtMobileNum.setText(mobileNum);
		// The captcha field is prefilled from the "authcode" extra but stays editable, so
		// confirmSignIn validates whatever is in it at submit time.
		editTextAuthCode.setText(getIntent().getStringExtra("authcode"));

		// 先设置“重发”按钮的状态
		btnSendAgain.setEnabled(false);
		// countDownTimer is an instance field initialized before onCreate runs, so it can start
		// here; the link stays disabled until its onFinish.
		countDownTimer.start();

		TitleView titleView = (TitleView) this
				.findViewById(R.id.titleView1);
		titleView.setBackOnClickListener(new BackOnClickListener(this));
		titleView.setTitleText("注册");
	}

	/**
	 * One handler is bound through the ViewInject click attributes for the confirm button, resend
	 * link and agreement link; any other id does nothing.
	 */
	public void doClickEvent(View v) {
		switch (v.getId()) {
		case R.id.txt_sendagain:
			//触发发送验证码
			new SendCaptchaTask(this).execute(mobileNum);
			break;
		case R.id.txt_agree_des:
			TeslaUtil.gotoActivity(this, AgreementActivity.class, "titleResId",
					String.valueOf(R.string.title_activity_agreement), "url",
					"http://www.stock-app.example/m/trades/agreement.html");
			break;
		case R.id.button_confirm:
			confirmSignIn();
			break;
		}
	}
	
	public void confirmSignIn(){
		// 1.验证手机号码
		String strMobileNo = this.txtMobileNum.getText().toString().trim();
		if (!ValidatorUtil.checkMobileNo(strMobileNo)) {
			ToastUtil.show(this, R.string.lbl_bad_mobile_no);
			return;
		}
		// 2.验证码
		String strCaptcha = this.editTextAuthCode.getText().toString().trim();
		if (!ValidatorUtil.checkCaptcha(strCaptcha)) {
			ToastUtil.show(this, R.string.lbl_bad_captcha);
			return;
		}
		// 3.密码
		String strPassword = this.editTextSigninCode.getText().toString()
				.trim();
		// Validation uses the trimmed plain text, and only the value returned by
		// TeslaUtil.encodePwd is handed to the task and sent.
		if (!ValidatorUtil.checkPassword(strPassword)) {
			ToastUtil.show(this, R.string.lbl_bad_pwd_format);
			return;
		}
		// 反馈是否同意协议
		if (!checkBox_agree.isChecked()) {
			ToastUtil.show(this, "不同意韭菜协议不带你飞哦！");
			return;
		}
		// 4.注册操作
		new MobileSigninTask(this).execute(strMobileNo, strCaptcha,
				TeslaUtil.encodePwd(strPassword));
	}
	
	/**
	 * 手工注册
	 * 
	 */
	class MobileSigninTask extends MyAsyncTask {
		public MobileSigninTask(Context context) {
			super(context);
		}

		@Override
		protected String doTask(String... params) {
			// params must arrive in the order confirmSignIn passes them: number, captcha, encoded
			// password.
			Map<String, String> data = new HashMap<String, String>();
			// 1.手机号码
			data.put("mobile_no", params[0]);
			// 2.验证码
			data.put("captcha", params[1]);
			// 3.密码
			data.put("password", params[2]);
			// The request runs synchronously inside the task, and the returned string is the task
			// result that MyAsyncTask then handles.
			return HttpUtil.postSync("https://www.stock-app.example/api/v1/users/signin.json",
					new Request(MobileSigninNextActivity.this, data).getParams());
		}

		@Override
		protected void onBizSuccess(Response resp) {
			// Id and token are stored before the profile fields, and the profile reuses the same
			// user_id from the response data.
			mSessionMgr.setUserId(resp.getDataString("user_id"));
			mSessionMgr.setUserToken(resp.getDataString("token"));
			mSessionMgr.updateUserProfiles("id",
					resp.getDataString("user_id"), "mobileNo",
					resp.getDataString("mobile_no"), "name",
					resp.getDataString("name"));

			ToastUtil.show(MobileSigninNextActivity.this, R.string.lbl_signin_ok);
			// 登录成功后
			// 1.刷新各类本地缓存
			mSessionMgr.clearPrivatePrefs();
			// 2.清理手势锁相关数据
			new LockPatternUtils(MobileSigninNextActivity.this).refreshLockedTime(false);
			// 3.重置开户标识状态
			mSessionMgr.setKaihuFlag(false);
			// 4.转到主界面
			TeslaUtil.gotoActivity(MobileSigninNextActivity.this, BridgeActivity.class);
			// 5.结束活动
			finish();
		}
	}

	/**
	 * 提交注册验证码 重发验证码
	 * 
	 * 
	 */
	class SendCaptchaTask extends MyAsyncTask {

		public SendCaptchaTask(Context context) {
			super(context);
		}

		@Override
		protected String doTask(String... params) {
			Map<String, String> data = new HashMap<String, String>();
			// A fixed sms_type travels with the number; params[0] is mobileNum, passed from
			// doClickEvent.
			data.put("sms_type", "signin");
			data.put("mobile_no", params[0]);
			return HttpUtil.postSync("https://www.stock-app.example/api/v1/captchas/send.json",
					new Request(mContext, data).getParams());
		}

		@Override
		protected void onBizSuccess(Response resp) {
			// Each successful resend restarts the full 60-second lockout; a failed request leaves
			// the link clickable.
			btnSendAgain.setEnabled(false);
			countDownTimer.start();
		}
	}

	/**
	 * 倒计时器
	 */
	CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 59400 ms left gives 59400 / 1000 = 59, shown as
			// "重发(59秒)".
			btnSendAgain.setText("重发(" + millisUntilFinished / 1000 + "秒)");
		}

		@Override
		public void onFinish() {
			// Restores the plain label and makes the link clickable again.
			btnSendAgain.setText("重发");
			btnSendAgain.setEnabled(true);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session tracking, paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Cancelled before super.onDestroy so no further tick or finish touches btnSendAgain after
		// the activity is gone.
		countDownTimer.cancel();
		super.onDestroy();
	}

}
