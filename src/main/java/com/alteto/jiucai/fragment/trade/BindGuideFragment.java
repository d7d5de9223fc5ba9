/*
 * Guides the user through binding a trading account. The bind button fetches a binding page URL
 * and opens it in StockTradeActivity, and the complete button refreshes the user profile and then
 * hands off to FragUtil.toWhichTrade. The complete button starts enabled only if the session
 * already records a bound account, and it is enabled once the binding page has been opened. Each
 * resume and pause is bracketed by a lock check and page analytics.
 */
package com.alteto.jiucai.fragment.trade;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alteto.jiucai.R;
import com.alteto.jiucai.StockTradeActivity;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.task.QueryUserInfoTask;
import com.alteto.jiucai.util.FragUtil;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

public class BindGuideFragment extends Fragment implements View.OnClickListener {
	/**
	 * Static and reassigned in onActivityCreated; the bind task builds its intent and its request
	 * from it.
	 */
	private static Context mContext;
	Button btnBind;
	TextView txtbindText;
	Button btnComplete = null;
	SessionManager mSessionMgr;

	public BindGuideFragment() {
		mSessionMgr = SessionManager.getInstance(getActivity());
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bind_guide, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		btnBind = (Button) getView().findViewById(R.id.btn_bind);
		btnBind.setOnClickListener(this);

		btnComplete = (Button) getView().findViewById(R.id.btn_complete);
		btnComplete.setOnClickListener(this);
		// Complete is usable only once the session marks the account bound, whether from an
		// earlier visit or after GotoWebViewTask opened the bind page.
		if (mSessionMgr.isAcctBound()) {
			btnComplete.setEnabled(true);
		} else {
			btnComplete.setEnabled(false);
		}

		txtbindText = (TextView) getView().findViewById(R.id.txt_bind_text);
		// The label is the string resource followed by the profile's open message.
		txtbindText.setText(getResources().getString(R.string.lbl_bind_text1) + mSessionMgr.getUserProfile().getOpenMsg());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bind:
			new GotoWebViewTask(getActivity()).execute();
			break;
		case R.id.btn_complete:
			new QueryUserInfoTask(getActivity()) {
				@Override
				protected void childAfterSuccess(SessionManager sessionMgr, Response resp) {
					// The hand-off happens even while the profile still shows the account as not
					// bound; the toast only warns that binding is pending.
					if (sessionMgr.getUserProfile().notBinded()) {
						ToastUtil.show(getActivity(), R.string.lbl_bind_pending);
					}
					FragUtil.toWhichTrade(getActivity());
				}
			}.execute();

			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());

		new LockPatternUtils(getActivity()).checkLock();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());

		new LockPatternUtils(getActivity()).refreshLockedTime(false);
	}


	// Fetches the account binding page URL and opens it
	class GotoWebViewTask extends MyAsyncTask {

		public GotoWebViewTask(Context context) {
			super(context, false);
		}

		@Override
		protected void onBizSuccess(Response resp) {
			Intent intent = new Intent(mContext, StockTradeActivity.class);
			intent.putExtra("url", resp.getDataString("url"));
			intent.putExtra("trade", "bind");
			startActivity(intent);
			// The session is marked bound as soon as the page opens, before the user finishes
			// there. The profile query behind Complete is the step that re-reads the binding state
			// from the server.
			mSessionMgr.setBindAcct();
			btnComplete.setEnabled(true);
		}

		@Override
		protected String doTask(String... arg0) {
			// onBizSuccess reads the page address from the url field of this response.
			return HttpUtil.postSync("https://www.stockapp.example/api/v1/tms/bind.json", new Request(mContext).getParams());
		}
	}
}
