/*
 * First step of registration: the user types a mobile number and sees a dashed echo of it while
 * typing. Next validates the number, and SendCaptchaTask posts a captcha request of type signin.
 * On success the number goes to MobileSigninNextActivity under the mobilenum extra. The activity
 * registers itself with ActivityTaskManager so the task manager can track it.
 */
package com.alteto.jiucai;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.ActivityTaskManager;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.util.ValidatorUtil;
import com.alteto.jiucai.widget.BackOnClickListener;
import com.alteto.jiucai.widget.BaseActivity;
import com.alteto.jiucai.widget.EditTextWithDel;
import com.alteto.jiucai.widget.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 注册中输入手机号码
 * 
 */
public class MobileSigninActivity extends BaseActivity {

	@ViewInject(id = R.id.txt_mobile_no)
	EditTextWithDel txtMobileNo;

	@ViewInject(click = "doClickEvent", id = R.id.btn_nextstep)
	Button btnNextStep;

	Drawable mGreenMarker;

	Drawable mGrayMarker;
	@ViewInject(id = R.id.txt_emphasize)
	TextView txt_emphasize;

	@ViewInject(id = R.id.line_up)
	LinearLayout line_up;
	@ViewInject(id = R.id.line_down)
	LinearLayout line_down;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_signin);
		// The key string is used exactly as written here.
		ActivityTaskManager.getInstance().putActivity("MobileSigninAcitity",
				this);

		mGreenMarker = getResources().getDrawable(R.drawable.ic_green_mark);
		mGrayMarker = getResources().getDrawable(R.drawable.ic_gray_mark);
		txtMobileNo.setPrefixDrawable(R.drawable.ic_mobile);
		/* 打开时自动获取焦点 */
		txtMobileNo.requestFocus();
		/* start edittext 里面字符变化的时候 */
		txtMobileNo.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any text shows the hint and both lines, with the number formatted by
				// TeslaUtil.dashifyMobile. Clearing the field hides all three and empties the
				// hint.
				if (s.length() > 0) {
					/* start 显示提示语,显示线条 */
					txt_emphasize.setVisibility(View.VISIBLE);
					line_down.setVisibility(View.VISIBLE);
					line_up.setVisibility(View.VISIBLE);
					/* end 显示提示语 */
					txt_emphasize.setText(TeslaUtil.dashifyMobile(s.toString()));
				} else {
					/* 隐藏提示语和线条 */
					txt_emphasize.setVisibility(View.GONE);
					line_down.setVisibility(View.GONE);
					line_up.setVisibility(View.GONE);
					txt_emphasize.setText("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		/* end edittext 里面字符变化的时候 */

		TitleView titleView = (TitleView) findViewById(R.id.titleView1);
		titleView.setBackOnClickListener(new BackOnClickListener(this));
		titleView.setTitleText("手机号");
	}

	public void doClickEvent(View v) {
		switch (v.getId()) {
		case R.id.btn_nextstep:
			doNextStep();
			break;
		}
	}

	private void doNextStep() {
		String strMobileNo = txtMobileNo.getText().toString().trim();

		// An invalid number only shows a toast; no request is sent.
		if (!ValidatorUtil.checkMobileNo(strMobileNo)) {
			ToastUtil.show(this, R.string.lbl_bad_mobile_no);
		} else {
			new SendCaptchaTask(MobileSigninActivity.this)
					.execute(strMobileNo);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Every resume hides the hint and lines, even if the field still holds text, until the
		// next edit shows them again.
		txt_emphasize.setVisibility(View.GONE);
		line_down.setVisibility(View.GONE);
		line_up.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	class SendCaptchaTask extends MyAsyncTask {

		public SendCaptchaTask(Context context) {
			super(context);
		}

		@Override
		protected String doTask(String... params) {
			Map<String, String> data = new HashMap<String, String>();
			// The fixed sms_type signin is sent with the number as the request data.
			data.put("sms_type", "signin");
			data.put("mobile_no", params[0]);

			return HttpUtil.postSync("https://www.service.example/api/v1/captchas/send.json", new Request(
					mContext, data).getParams());
		}

		@Override
		protected void onBizSuccess(Response resp) {
			// The field is read again when the request succeeds rather than reusing the sent
			// value, so an edit made while the request ran is what gets passed on. This activity
			// is not finished and stays beneath the next screen.
			String strMobileNo = txtMobileNo.getText().toString().trim();

			TeslaUtil.gotoActivity(MobileSigninActivity.this,
					MobileSigninNextActivity.class, "mobilenum", strMobileNo);
		}

	}

}
