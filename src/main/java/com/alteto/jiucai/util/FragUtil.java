/*
 * Chooses and shows the fragment in the home screen's content container. toWhichTrade reads the
 * signed-in user from SessionManager and picks one of four trade fragments by the user's status.
 * addFragmentToStack then puts it in place of whatever R.id.vFrame holds.
 */
package com.alteto.jiucai.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.alteto.jiucai.R;
import com.alteto.jiucai.bean.User;
import com.alteto.jiucai.fragment.trade.BindGuideFragment;
import com.alteto.jiucai.fragment.trade.OpenGuideFragment;
import com.alteto.jiucai.fragment.trade.StockHoldingFragment;
import com.alteto.jiucai.fragment.trade.UpdateCertFragment;
import com.alteto.jiucai.session.SessionManager;

/**
 * 首页(HomeActivity)内容区的Fragment切换
 */
public final class FragUtil {

	/**
	 * 用frag替换首页内容区(R.id.vFrame)当前的Fragment
	 */
	public static void addFragmentToStack(FragmentActivity fa, Fragment frag) {
		// There is no addToBackStack call, so Back does not restore the replaced fragment. A
		// commit after the activity has saved its state throws IllegalStateException.
		fa.getSupportFragmentManager().beginTransaction()
				.replace(R.id.vFrame, frag)
				.commit();
	}

	/**
	 * 按用户状态进入交易页：未认证→实名认证，未开户→开户引导，未绑定→绑定引导，否则→持仓
	 */
	public static void toWhichTrade(FragmentActivity fa) {
		User usr = SessionManager.getInstance(fa).getUserProfile();
		Fragment frag;
		// The checks run in order and the first unmet step wins. An uncertified user sees the
		// certification page even if the account is also unopened and unbound.
		if (usr.notCertified()) {
			frag = new UpdateCertFragment();
		} else if (usr.notOpened()) {
			frag = new OpenGuideFragment();
		} else if (usr.notBinded()) {
			frag = new BindGuideFragment();
		} else {
			frag = new StockHoldingFragment();
		}
		addFragmentToStack(fa, frag);
	}
}
