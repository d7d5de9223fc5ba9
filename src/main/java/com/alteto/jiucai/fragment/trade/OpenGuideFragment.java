/*
 * Guides the user through opening a trading account. The open button runs OpenAcctTask and, on
 * success, records the opened state in the session and enables the complete button. The complete
 * button refreshes the profile from the server, warns if the account still shows as not opened,
 * and then hands off to FragUtil to pick the next trade screen either way.
 */
package com.alteto.jiucai.fragment.trade;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alteto.jiucai.R;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.task.OpenAcctTask;
import com.alteto.jiucai.task.QueryUserInfoTask;
import com.alteto.jiucai.util.FragUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

public class OpenGuideFragment extends Fragment implements View.OnClickListener {
	/**
	 * Static and set in onActivityCreated; OpenAcctTask is built with it.
	 */
	private static Context mContext;
	Button btnComplete;
	Button btnOpen;
	SessionManager mSessionMgr;

	public OpenGuideFragment() {
		mSessionMgr = SessionManager.getInstance(getActivity());
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_open_guide, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		btnOpen = (Button) getView().findViewById(R.id.btn_open);
		btnOpen.setOnClickListener(this);

		btnComplete = (Button) getView().findViewById(R.id.btn_complete);
		btnComplete.setOnClickListener(this);
		// Complete starts enabled only when the session already records an opened account.
		if(mSessionMgr.isAcctOpened()) {
			btnComplete.setEnabled(true);
		} else {
			btnComplete.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_open:
				new OpenAcctTask(mContext){
					@Override
					protected void childAfterSuccess(Response resp) {
						// Success here only marks the session locally; the complete step re-reads
						// the profile to check the real state.
						mSessionMgr.setOpenAcct();
						btnComplete.setEnabled(true);
					}
				}.execute();
				break;
			
			case R.id.btn_complete:
				new QueryUserInfoTask(getActivity()){
					@Override
					protected void childAfterSuccess(SessionManager sessionMgr, Response resp) {
						// The toast does not block the hand-off, because toWhichTrade runs whether
						// or not the account is opened yet.
						if(sessionMgr.getUserProfile().notOpened()) {
							ToastUtil.show(getActivity(), R.string.lbl_open_pending);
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
		
		// A lock check on each resume pairs with refreshLockedTime in onPause.
		new LockPatternUtils(getActivity()).checkLock();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		
		new LockPatternUtils(getActivity()).refreshLockedTime(false);
	}
}
