/*
 * Shows the signed-in user's cached nickname and lets them save a new one. doSaveNickname rejects
 * a trimmed nickname that is empty or longer than 10 characters, and otherwise runs
 * UpdateNickNameTask. The task posts the nickname, writes the server's value into the session
 * profile cache, shows a toast and closes through FinishHandler. onResume checks the gesture lock,
 * and onPause refreshes its timer.
 */
package com.alteto.jiucai;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.handler.FinishHandler;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.widget.BackOnClickListener;
import com.alteto.jiucai.widget.BaseActivity;
import com.alteto.jiucai.widget.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 我的信息详情页.
 * 
 * 
 */
public class MyprofileActivity extends BaseActivity {
	
	@ViewInject(id = R.id.txt_nickname)
	TextView txtNickname;
	
	@ViewInject(id = R.id.btn_save, click = "doSaveNickname")
	Button btnSave;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myprofile);
		
		TitleView titleView = (TitleView) findViewById(R.id.titleView1);
		// 设置标题
		titleView.setTitleText(R.string.title_activity_myprofile);
		// 设置返回按钮
		titleView.setBackOnClickListener(new BackOnClickListener(this));

		// Prefilled from the session manager's cached profile, not from the server.
		txtNickname.setText(mSessionMgr.getUserProfile().getNickname());
	}

	public void doSaveNickname(View v) {
		String strNickname = txtNickname.getText().toString().trim();
		if (TextUtils.isEmpty(strNickname)) {
			ToastUtil.show(this, R.string.lbl_nickname_empty);
			return;
		}
		// length() counts UTF-16 chars, so ten Chinese characters pass and eleven are rejected.
		if (strNickname.length() > 10) {
			ToastUtil.show(this, R.string.lbl_nickname_too_long);
			return;
		}
		
		new UpdateNickNameTask(this).execute(strNickname);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics resume comes before the gesture-lock check, and onPause mirrors this order.
		MobclickAgent.onResume(this);
		
		// 检测是否启用手势密码
		new LockPatternUtils(this).checkLock();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
		// 刷新计时器
		new LockPatternUtils(this).refreshLockedTime(false);
	}
	
	/**
	 * 修改昵称.
	 * 
	 * 
	 */
	class UpdateNickNameTask extends MyAsyncTask {

		public UpdateNickNameTask(Context context) {
			super(context, true);
		}

		@Override
		protected String doTask(String... params) {
			Map<String, String> data = new HashMap<String, String>();
			// 1.昵称
			data.put("nickname", params[0]);
			return HttpUtil.postSync("https://www.stock-app.example/api/v1/users/update_nickname.json",
					new Request(mContext, data).getParams());
		}

		/**
		 * Caches the nickname echoed in the response data, not the typed text, and then toasts
		 * before FinishHandler closes the screen.
		 */
		@Override
		protected void onBizSuccess(Response resp) {
			// 将更新后的nickname信息写cache
			mSessionMgr.updateUserProfiles("nickname", resp.getDataString("nickname"));
			
			// 返回到设置页面
			ToastUtil.show(MyprofileActivity.this, R.string.lbl_update_nickname_ok);
			new FinishHandler(MyprofileActivity.this, 600).run();
		}
	}
}
