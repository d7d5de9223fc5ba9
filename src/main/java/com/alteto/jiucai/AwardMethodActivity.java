/*
 * Lets the user view and edit the zhifubao and bankno accounts. Each resume fetches both values
 * from the server into the fields. doSave requires at least one of them and posts both. On
 * success, the returned award_method is stored in the session profile, and a FinishHandler built
 * with this activity is run.
 */
package com.alteto.jiucai;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
 * 人民币账户
 */
public class AwardMethodActivity extends BaseActivity {

	@ViewInject(id = R.id.txt_zhifubao)
	TextView txtZhifubao;
	@ViewInject(id = R.id.txt_bankno)
	EditText txtBankno;

	@ViewInject(id = R.id.btn_save, click = "doSave")
	Button btnSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_award_method);

		TitleView titleView = (TitleView) findViewById(R.id.titleView1);
		titleView.setTitleText(R.string.lbl_my_award_method);
		titleView.setBackOnClickListener(new BackOnClickListener(this));
	}

	private void initView() {
		// Runs on every resume, so values typed before the screen was left are replaced by the
		// server's values.
		new QueryAwardMethodTask(this).execute();
	}

	public void doSave(View v) {
		String zhifubao = txtZhifubao.getText().toString().trim();
		String bankno = txtBankno.getText().toString().trim();
		// Rejects the save only when both fields are empty; for example, an empty zhifubao with a
		// filled bankno is sent with zhifubao as an empty string.
		if (TextUtils.isEmpty(zhifubao) && TextUtils.isEmpty(bankno)) {
			ToastUtil.show(this, "请输入支付宝账号或者银行卡号码");
		} else {
			ImmUtil.hideSoftInput(this);
			new SaveAwardMethodTask(this).execute(zhifubao, bankno);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initView();
		MobclickAgent.onResume(this);
		// Lock checking follows the same onResume and onPause pairing as the other screens.
		new LockPatternUtils(this).checkLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		new LockPatternUtils(this).refreshLockedTime(false);
	}

	/**
	 * 查询领奖账户信息
	 */
	class QueryAwardMethodTask extends MyAsyncTask {

		public QueryAwardMethodTask(Context context) {
			super(context, false);
		}

		@Override
		protected void onBizSuccess(Response resp) {
			// Both fields are overwritten with whatever the response holds for these keys.
			txtBankno.setText(resp.getDataString("bankno"));
			txtZhifubao.setText(resp.getDataString("zhifubao"));
		}

		@Override
		protected String doTask(String... params) {
			return HttpUtil.postSync("https://www.api-server.example/api/v1/"
					+ "users/refund/query.json",
					new Request(AwardMethodActivity.this).getParams());
		}
	}

	/**
	 * 保存接受方式
	 */
	class SaveAwardMethodTask extends MyAsyncTask {

		public SaveAwardMethodTask(Context context) {
			super(context);
		}

		@Override
		protected void onBizSuccess(Response resp) {
			ToastUtil.show(AwardMethodActivity.this, "保存成功");
			// Only the award_method value from the response is stored in the profile; the account
			// numbers themselves are not saved locally.
			mSessionMgr.updateUserProfiles(
					"awardMethod",
					resp.getDataString("award_method"));
			// Runs the FinishHandler, built with this activity and the value 500, right after the
			// toast.
			new FinishHandler(AwardMethodActivity.this, 500).run();
		}

		@Override
		protected String doTask(String... params) {
			// Positions must match the execute(zhifubao, bankno) call in doSave.
			Map<String, String> bizParams = new HashMap<String, String>();
			bizParams.put("zhifubao", params[0]);
			bizParams.put("bankno", params[1]);
			return HttpUtil
					.postSync("https://www.api-server.example/api/v1/users/refund/save.json",
							new Request(AwardMethodActivity.this, bizParams)
									.getParams());
		}
	}

}
