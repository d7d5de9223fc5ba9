/*
 * Robolectric tests that drive the account screens as a user would: guide pages, the sign-in hub,
 * mobile login, SMS registration, the resend countdown, the forgotten-password flow, QQ and WeChat
 * logins, the bridge screen and the home tabs. The tests click the real views and then check
 * toasts, which activity finishes or is started next, the SessionManager state and, where it
 * matters, the server's answer to a direct post. AccountRulesTest also uses session, serverUser
 * and qqLogin, so both classes share their behaviour.
 */
package com.alteto.jiucai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.alteto.jiucai.fragment.FragmentCommunity;
import com.alteto.jiucai.fragment.FragmentHotNews;
import com.alteto.jiucai.fragment.FragmentMine;
import com.alteto.jiucai.fragment.FragmentTweet;
import com.alteto.jiucai.fragment.trade.UpdateCertFragment;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.WXUtil;
import com.alteto.jiucai.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Start-up and account jobs (issue 5), one test a job, run as a user runs them. */
public class AccountJobTest extends JobTest {

	/**
	 * The SessionManager is fetched for the current app() on every call rather than being kept in
	 * a field.
	 */
	static SessionManager session() {
		return SessionManager.getInstance(app());
	}

	/** A mobile user that exists on the server, logged out here. */
	static String serverUser() {
		// Logging out after loginNewUser leaves the mobile registered on the server but with no
		// local session. The login, forgot-password and taken-mobile checks all need that starting
		// state.
		String mobile = loginNewUser();
		session().logout();
		return mobile;
	}

	static int dot(Activity a, int id) {
		// Returns the drawable resource id that an indicator ImageView was created from, so tests
		// can compare it with drawable resource constants instead of drawable instances.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void guideFollowsPagesAndStartOpensSignin() {
		GuideActivity g = open(GuideActivity.class);
		ViewPager pager = (ViewPager) g.findViewById(R.id.view_pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(R.drawable.pointselected, dot(g, R.id.icon_1));
		pager.setCurrentItem(1);
		assertEquals(R.drawable.pointselected, dot(g, R.id.icon_2));
		assertEquals(R.drawable.pointnormal, dot(g, R.id.icon_1));
		pager.setCurrentItem(2);
		// The main looper runs its queued tasks before the third dot is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.pointselected, dot(g, R.id.icon_3));
		// The start button marks the guide as seen in the session, finishes the guide and hands
		// off to the sign-in hub.
		click(g, R.id.btn_start);
		assertTrue(session().isGuided());
		assertTrue(g.isFinishing());
		started(SigninActivity.class);
	}

	@Test
	public void signinHubOpensRegistrationAndLogin() {
		SigninActivity s = open(SigninActivity.class);
		// The hub is an entry screen with no back navigation: its TitleView back button is GONE.
		assertEquals(View.GONE, s.findViewById(R.id.title_back).getVisibility());
		click(s, R.id.btn_signin_mobile);
		started(MobileSigninActivity.class);
		click(s, R.id.btn_login);
		started(LoginActivity.class);
	}

	@Test
	public void loginWithMobileAndPassword() {
		String mobile = serverUser();
		LoginActivity l = open(LoginActivity.class);
		// The client-side checks come first. A five-digit mobile and a letters-only password each
		// produce their own toast, and no dialog appears, so no request was sent.
		type(l, R.id.txt_mobile_no, "12345");
		type(l, R.id.txt_logon_pwd, PASSWORD);
		click(l, R.id.btn_login);
		assertEquals(str(R.string.lbl_bad_mobile_no), awaitToast());
		type(l, R.id.txt_mobile_no, mobile);
		type(l, R.id.txt_logon_pwd, "abcdefgh");
		click(l, R.id.btn_login);
		assertEquals(str(R.string.lbl_bad_pwd_format), awaitToast());
		assertNull("nothing sent", ShadowDialog.getLatestDialog());

		// With valid input, the screen finishes, the bridge opens, the session stores the mobile,
		// and the server accepts the stored token for get_userinfo.
		type(l, R.id.txt_logon_pwd, PASSWORD);
		click(l, R.id.btn_login);
		waitUntil(l::isFinishing);
		started(BridgeActivity.class);
		assertTrue(session().loggedin());
		assertEquals(mobile, session().getUserProfile().getMobileNo());
		assertEquals("S00000", post("users/get_userinfo").getString("rtn_code"));

		// When login is reopened while logged in, the stored mobile appears as read-only text and
		// the input field is hidden; the forgot-password and sign-in links are then followed.
		LoginActivity again = open(LoginActivity.class);
		assertEquals(mobile, text(again, R.id.view_mobile_no));
		assertEquals(View.GONE, again.findViewById(R.id.txt_mobile_no).getVisibility());
		click(again, R.id.txt_forget_pwd);
		started(ForgetActivity.class);
		click(open(LoginActivity.class), R.id.txt_signin);
		started(SigninActivity.class);
	}

	@Test
	public void registerWithCaptchaPasswordAndAgreement() {
		// Registration uses two screens. The first shows the typed mobile dashed by
		// TeslaUtil.dashifyMobile and starts the second once the server accepts the number.
		String mobile = newMobile();
		MobileSigninActivity m = open(MobileSigninActivity.class);
		type(m, R.id.txt_mobile_no, mobile);
		assertEquals(TeslaUtil.dashifyMobile(mobile), text(m, R.id.txt_emphasize));
		click(m, R.id.btn_nextstep);
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		MobileSigninNextActivity n = follow(MobileSigninNextActivity.class);
		assertEquals(mobile, text(n, R.id.txt_mobileNum));
		// The captcha field starts empty, so the test types the code obtained through sms(mobile),
		// as a user copying it from a message would.
		assertEquals("the code comes only by SMS", "", text(n, R.id.editText_authcode));
		type(n, R.id.editText_authcode, sms(mobile));
		assertFalse(n.findViewById(R.id.txt_sendagain).isEnabled());

		click(n, R.id.txt_agree_des);
		AgreementActivity a = follow(AgreementActivity.class);
		assertEquals(str(R.string.title_activity_agreement), text(a, R.id.title_text));
		assertTrue(shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl()
				.endsWith("/m/trades/agreement.html"));

		type(n, R.id.editText_signincode, PASSWORD);
		((CheckBox) n.findViewById(R.id.checkBox_agree)).setChecked(true);
		// Confirm needs a password and a checked agreement box. On success the screen finishes and
		// the bridge opens, and the server then accepts the new password through users/login.
		click(n, R.id.button_confirm);
		assertEquals(str(R.string.lbl_signin_ok), awaitToast());
		waitUntil(n::isFinishing);
		started(BridgeActivity.class);
		assertEquals(mobile, session().getUserProfile().getMobileNo());
		assertEquals("S00000", post("users/login", "mobile_no", mobile, "password",
				TeslaUtil.encodePwd(PASSWORD)).getString("rtn_code"));
	}

	@Test
	public void resendCountsDownAndSendsAgain() {
		// Opened directly with an empty authcode extra, the screen starts its countdown at once.
		// After 61 simulated seconds the label is plain and enabled again; a click disables it and
		// restarts the countdown within two seconds.
		MobileSigninNextActivity n = open(MobileSigninNextActivity.class, "mobilenum", newMobile(),
				"authcode", "");
		assertTrue(text(n, R.id.txt_sendagain).startsWith("重发("));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("重发", text(n, R.id.txt_sendagain));
		assertTrue(n.findViewById(R.id.txt_sendagain).isEnabled());
		click(n, R.id.txt_sendagain);
		waitUntil(() -> !n.findViewById(R.id.txt_sendagain).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(text(n, R.id.txt_sendagain).startsWith("重发("));
	}

	@Test
	public void forgotPasswordSetsNewPasswordAndLogsIn() {
		// In the forgot-password flow, the send button is disabled once a captcha is requested and
		// then shows the remaining-time countdown. Submitting a new password logs the user in and
		// opens the bridge.
		String mobile = serverUser();
		ForgetActivity f = open(ForgetActivity.class);
		type(f, R.id.txt_mobile_no, mobile);
		click(f, R.id.btn_send_captcha);
		waitUntil(() -> !f.findViewById(R.id.btn_send_captcha).isEnabled());
		assertEquals("the code comes only by SMS", "", text(f, R.id.txt_captcha));
		type(f, R.id.txt_captcha, sms(mobile));
		assertTrue(text(f, R.id.btn_send_captcha).startsWith("剩余"));
		type(f, R.id.txt_password, "new12345");
		click(f, R.id.btn_next_step);
		assertEquals(str(R.string.lbl_find_pwd_ok), awaitToast());
		waitUntil(f::isFinishing);
		started(BridgeActivity.class);
		assertTrue(session().loggedin());
		assertEquals(mobile, session().getUserProfile().getMobileNo());
		// The server now accepts the new password rather than PASSWORD.
		assertEquals("S00000", post("users/login", "mobile_no", mobile, "password",
				TeslaUtil.encodePwd("new12345")).getString("rtn_code"));
	}

	/** Signs in through the QQ stand-in and waits for the bridge. */
	static void qqLogin() {
		// AccountRulesTest also uses this helper. It expects the sign-in screen to finish and the
		// bridge to be the next started activity, so the session is logged in afterwards.
		SigninActivity s = open(SigninActivity.class);
		click(s, R.id.btn_qq);
		waitUntil(s::isFinishing);
		started(BridgeActivity.class);
	}

	@Test
	public void qqLoginOpensBridge() {
		qqLogin();
		assertEquals("QQ登录授权成功", toast());
		assertTrue(session().loggedin());
		// A QQ user's name starts with a fixed prefix, and the server's nickname for the same
		// token must equal it.
		assertTrue(session().getUserProfile().getName().startsWith("QQ用户"));
		assertEquals(session().getUserProfile().getName(),
				post("users/get_userinfo").getString("z_nickname"));
	}

	@Test
	public void weChatLoginAndShareResult() {
		SigninActivity s = open(SigninActivity.class);
		click(s, R.id.btn_wx);
		WXEntryActivity wx = follow(WXEntryActivity.class);
		assertEquals("微信授权成功", awaitToast());
		waitUntil(wx::isFinishing);
		started(BridgeActivity.class);
		assertTrue(session().loggedin());
		assertEquals("S00000", post("users/get_userinfo").getString("rtn_code"));

		// Sending a share request through the registered API enters WXEntryActivity again; this
		// time it shows the share-success toast and finishes.
		WXUtil.registerWX(app()).sendReq(new SendMessageToWX.Req());
		WXEntryActivity share = follow(WXEntryActivity.class);
		assertEquals("分享成功", awaitToast());
		assertTrue(share.isFinishing());
	}

	@Test
	public void bridgeLoadsProfileThenHomeAndReloadsOffline() {
		String mobile = loginNewUser();
		// With the active network set to null, the bridge shows the click-to-reload label and
		// starts nothing. Restoring the saved NetworkInfo and clicking the label completes the
		// load.
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		BridgeActivity b = open(BridgeActivity.class);
		assertEquals(str(R.string.lbl_click_reload), text(b, R.id.textView1));
		assertNull(shadowOf(app()).getNextStartedActivity());

		shadowOf(cm).setActiveNetworkInfo(online);
		click(b, R.id.textView1);
		waitUntil(b::isFinishing);
		started(HomeActivity.class);
		// The expected nickname is a fixed prefix plus the mobile from index 7 on; for an 11-digit
		// mobile such as 13912345678 that is the last four digits, 5678.
		assertEquals("韭菜" + mobile.substring(7), session().getUserProfile().getNickname());
	}

	static Fragment shown(HomeActivity h) {
		// Fragment transactions commit asynchronously, so the looper is idled before reading which
		// fragment fills the vFrame container.
		shadowOf(Looper.getMainLooper()).idle();
		return h.getSupportFragmentManager().findFragmentById(R.id.vFrame);
	}

	@Test
	public void homeTabsShowTheirScreensAndBackTwiceLeaves() {
		loginNewUser();
		// A registration screen is left open to check that opening HomeActivity finishes it.
		MobileSigninActivity registering = open(MobileSigninActivity.class);
		HomeActivity h = open(HomeActivity.class);
		assertTrue("registration screens closed", registering.isFinishing());
		// With setKaihuFlag unset, home starts on the trade tab showing UpdateCertFragment; after
		// setKaihuFlag(true) further down, it starts on the zone tab instead.
		assertTrue(((RadioButton) h.findViewById(R.id.rb_main_trade)).isChecked());
		assertTrue(shown(h) instanceof UpdateCertFragment);
		click(h, R.id.rb_main_zone);
		assertTrue(shown(h) instanceof FragmentCommunity);
		click(h, R.id.rb_main_tweet);
		assertTrue(shown(h) instanceof FragmentTweet);
		// a user stays long enough for the tab's first index poll (posted at 100 ms)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		click(h, R.id.rb_main_search);
		assertTrue(shown(h) instanceof FragmentHotNews);
		click(h, R.id.rb_main_mine);
		assertTrue(shown(h) instanceof FragmentMine);
		click(h, R.id.rb_main_trade);
		assertTrue(shown(h) instanceof UpdateCertFragment);

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press is consumed and shows the exit prompt without finishing. Only the
		// second press finishes the activity.
		assertTrue(h.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(str(R.string.exit_app), toast());
		assertFalse(h.isFinishing());
		h.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(h.isFinishing());

		session().setKaihuFlag(true);
		HomeActivity zone = open(HomeActivity.class);
		assertTrue(((RadioButton) zone.findViewById(R.id.rb_main_zone)).isChecked());
		assertTrue(shown(zone) instanceof FragmentCommunity);
	}

	@Test
	public void expiredSessionLogsOutAndOpensSignin() {
		loginNewUser();
		// When the server rejects the token, the bridge shows a toast, logs out and returns to the
		// sign-in hub.
		session().setUserToken("stale");
		BridgeActivity b = open(BridgeActivity.class);
		assertEquals("登录已失效，请重新登录", awaitToast());
		waitUntil(b::isFinishing);
		started(SigninActivity.class);
		assertFalse(session().loggedin());
	}
}
