/*
 * Collects feedback text and an optional contact from two fields, checks the feedback length when
 * the save button is pressed, then posts both values to the server in a background task.
 * doSaveFeedback is bound to the save button through the view injection annotation.
 * SaveFeedbackTask receives its values as positional parameters, content first and contact second.
 * On a business-level success the user sees a thank-you toast and the screen is handed to
 * FinishHandler. Resume and pause report to the analytics agent and call the pattern-lock helpers.
 */
package com.alteto.jiucai;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.handler.FinishHandler;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.ImmUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.widget.BackOnClickListener;
import com.alteto.jiucai.widget.BaseActivity;
import com.alteto.jiucai.widget.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity {

	@ViewInject(id = R.id.txt_feedback)
	EditText txtFeedback;
	@ViewInject(id = R.id.txt_contact)
	EditText txtContact;
	@ViewInject(id = R.id.btn_save, click = "doSaveFeedback")
	Button btnSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		TitleView titleView = (TitleView) findViewById(R.id.titleView1);
		titleView.setTitleText(R.string.title_activity_feedback);
		titleView.setBackOnClickListener(new BackOnClickListener(this));
	}

	public void doSaveFeedback(View view) {
		// Input is trimmed before the length test, so "  abc  " counts as 3 characters, which is
		// below 5; only the toast is shown and nothing is sent.
		final int minFeedback = 5;
		String feedback = txtFeedback.getText().toString().trim();
		//意见反馈的内容不能小于5个字符
		if (TextUtils.getTrimmedLength(feedback) < minFeedback) {
			ToastUtil.show(this, "意见反馈不能够小于" + minFeedback + "个字符");
		} else {
			String contact = txtContact.getText().toString().trim();
			// The soft keyboard is hidden only on the path that actually sends the request.
			ImmUtil.hideSoftInput(this);
			new SaveFeedbackTask(this).execute(feedback, contact);
		}
	}

	class SaveFeedbackTask extends MyAsyncTask {

		public SaveFeedbackTask(Context context) {
			super(context);
		}

		@Override
		protected String doTask(String... params) {
			Map<String, String> map = new HashMap<String, String>();
			// params[0] and params[1] follow the argument order of execute in doSaveFeedback, so
			// swapping the arguments there would swap the server fields.
			map.put("content", params[0]);
			map.put("contact", params[1]);
			String url = "http://www.demo-app.example/api/v1/settings/feedback.json";
			return HttpUtil.postSync(url, new Request(FeedbackActivity.this, map).getParams());
		}

		@Override
		protected void onBizSuccess(Response response) {
			ToastUtil.show(FeedbackActivity.this, R.string.lbl_thank_your_feedback);
			new FinishHandler(FeedbackActivity.this, 500).run();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		new LockPatternUtils(this).checkLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		new LockPatternUtils(this).refreshLockedTime(false);
	}
}
