/*
 * Shows the dig loading screen and, when no network is available, replaces the text of the host
 * activity's textView1 with the bad-networking message. newInstance hands out one shared instance
 * held in a static field and replaces the static context on each call. onResume starts Umeng page
 * timing and runs the lock-pattern check; onPause ends the timing and refreshes the locked time.
 */
package com.alteto.jiucai.fragment.dig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alteto.jiucai.R;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.util.TeslaUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * @类简介：挖呀挖截面Fragment
 *
 */
public class DigLoadingFragment extends Fragment {

	private static DigLoadingFragment instance;
	private static Context mContext;
	
	public static DigLoadingFragment newInstance(Context context) {
		if(instance == null) {
			instance = new DigLoadingFragment();
		}
		mContext = context;
		
		return instance;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dig_loading, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The view is looked up through the activity rather than this fragment's own view, so
		// textView1 must already be in the activity's hierarchy when this runs.
		if(!TeslaUtil.isNetworkAvailable(getActivity()))
			((TextView)getActivity().findViewById(R.id.textView1)).setText(R.string.lbl_bad_networking);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
		
		LockPatternUtils lockPatternUtils = new LockPatternUtils(getActivity());
		lockPatternUtils.checkLock();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		
		LockPatternUtils lockPatternUtils = new LockPatternUtils(getActivity());
		lockPatternUtils.refreshLockedTime(false);
	}

}
