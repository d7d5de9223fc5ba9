/*
 * Tests for the rejection paths behind the account screens: local input checks, server error
 * toasts, the rule that QQ and WeChat logins clear account-specific preferences only when a
 * different user logs in, and WeChat callback error codes. The failing paths assert that the
 * session stays logged out and that no activity was started.
 */
package com.alteto.jiucai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules and error paths the account jobs rest on. */
public class AccountRulesTest extends JobTest {

	static SessionManager session() {
		return AccountJobTest.session();
	}

	/**
	 * Robolectric's getNextStartedActivity removes the intent it returns, so this checks that
	 * nothing was started since the last one was taken.
	 */
	static void noScreenOpened() {
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void registrationRejectsBadInputTakenMobileAndWrongCaptcha() {
		MobileSigninActivity m = open(MobileSigninActivity.class);
		// A malformed mobile is refused locally. A mobile already registered through serverUser is
		// refused with the server's taken-number toast. Neither opens the next screen.
		type(m, R.id.txt_mobile_no, "2581234567");
		click(m, R.id.btn_nextstep);
		assertEquals(str(R.string.lbl_bad_mobile_no), awaitToast());
		type(m, R.id.txt_mobile_no, AccountJobTest.serverUser());
		click(m, R.id.btn_nextstep);
		assertEquals("该手机号已注册，请直接登录", awaitToast());
		noScreenOpened();

		String mobile = newMobile();
		// Opening the next screen directly with a two-character captcha makes each local check
		// fire in turn: short captcha, digits-only password, then unchecked agreement. The last
		// confirm passes every local check, and the server rejects captcha 123456.
		MobileSigninNextActivity n = open(MobileSigninNextActivity.class, "mobilenum", mobile, "authcode", "12");
		type(n, R.id.editText_signincode, PASSWORD);
		((CheckBox) n.findViewById(R.id.checkBox_agree)).setChecked(true);
		click(n, R.id.button_confirm);
		assertEquals(str(R.string.lbl_bad_captcha), awaitToast());
		type(n, R.id.editText_authcode, "123456");
		type(n, R.id.editText_signincode, "12345678");
		click(n, R.id.button_confirm);
		assertEquals(str(R.string.lbl_bad_pwd_format), awaitToast());
		type(n, R.id.editText_signincode, PASSWORD);
		((CheckBox) n.findViewById(R.id.checkBox_agree)).setChecked(false);
		click(n, R.id.button_confirm);
		assertEquals("不同意韭菜协议不带你飞哦！", awaitToast());
		((CheckBox) n.findViewById(R.id.checkBox_agree)).setChecked(true);
		click(n, R.id.button_confirm);
		assertEquals("验证码错误或已失效", awaitToast());
		assertFalse(n.isFinishing());
		assertFalse(session().loggedin());
		noScreenOpened();
	}

	@Test
	public void loginAndForgetShowServerErrors() {
		String mobile = AccountJobTest.serverUser();
		LoginActivity l = open(LoginActivity.class);
		type(l, R.id.txt_mobile_no, mobile);
		// A wrong password gets the server's error toast and leaves login open and the session
		// logged out.
		type(l, R.id.txt_logon_pwd, "wrong1234");
		click(l, R.id.btn_login);
		assertEquals("手机号或密码错误", awaitToast());
		assertFalse(l.isFinishing());
		assertFalse(session().loggedin());

		ForgetActivity f = open(ForgetActivity.class);
		// On the forgot screen, a seven-digit mobile is refused locally. An unregistered mobile is
		// refused by the server, with the send button left enabled. Then captcha length, password
		// format and the server's captcha check are hit in that order.
		type(f, R.id.txt_mobile_no, "1581234");
		click(f, R.id.btn_send_captcha);
		assertEquals(str(R.string.lbl_bad_mobile_no), awaitToast());
		type(f, R.id.txt_mobile_no, newMobile());
		click(f, R.id.btn_send_captcha);
		assertEquals("该手机号尚未注册", awaitToast());
		assertTrue(f.findViewById(R.id.btn_send_captcha).isEnabled());
		type(f, R.id.txt_mobile_no, mobile);
		type(f, R.id.txt_captcha, "1");
		click(f, R.id.btn_next_step);
		assertEquals(str(R.string.lbl_bad_captcha), awaitToast());
		type(f, R.id.txt_captcha, "654321");
		type(f, R.id.txt_password, "short1");
		click(f, R.id.btn_next_step);
		assertEquals(str(R.string.lbl_bad_pwd_format), awaitToast());
		type(f, R.id.txt_password, "new12345");
		click(f, R.id.btn_next_step);
		assertEquals("验证码错误或已失效", awaitToast());
		assertFalse(session().loggedin());
		noScreenOpened();
	}

	/**
	 * setOpenAcct and setKaihuFlag act as markers for preferences tied to one account;
	 * privatePrefsKept reports whether both survived a login.
	 */
	static void keepPrivatePrefs() {
		session().setOpenAcct();
		session().setKaihuFlag(true);
	}

	static boolean privatePrefsKept() {
		return session().isAcctOpened() && session().isKaihuFlag();
	}

	/**
	 * Replays a saved WeChat callback intent through a freshly built WXEntryActivity and expects
	 * it to finish and start the bridge.
	 */
	static void weChat(Intent callback) {
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, callback).setup().get();
		waitUntil(wx::isFinishing);
		started(BridgeActivity.class);
	}

	@Test
	public void openLoginsClearPrivatePrefsOnlyForAnotherAccount() {
		// Because a different user id is stored before the first QQ login, that login counts as
		// another account and clears the markers. A second QQ login ending with the same id keeps
		// them.
		session().setUserId("999999");
		keepPrivatePrefs();
		AccountJobTest.qqLogin();
		assertFalse("another account", privatePrefsKept());
		String qqUser = session().getUserId();
		keepPrivatePrefs();
		AccountJobTest.qqLogin();
		assertEquals(qqUser, session().getUserId());
		assertTrue("same account", privatePrefsKept());

		click(open(SigninActivity.class), R.id.btn_wx);
		Intent callback = started(WXEntryActivity.class);
		// The same callback intent is replayed twice, so the second WeChat login is the same
		// account and keeps the markers.
		weChat(callback);
		assertFalse("another account", privatePrefsKept());
		keepPrivatePrefs();
		weChat(callback);
		assertTrue("same account", privatePrefsKept());
	}

	/**
	 * Sets the error code on an otherwise empty response and passes it to onResp, expecting the
	 * given toast and the activity to finish.
	 */
	static void answer(BaseResp resp, int errCode, String expected) {
		WXEntryActivity wx = open(WXEntryActivity.class);
		resp.errCode = errCode;
		wx.onResp(resp);
		assertEquals(expected, awaitToast());
		assertTrue(wx.isFinishing());
	}

	@Test
	public void weChatFailuresShowTheirToastAndClose() {
		answer(new SendAuth.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL, "取消授权");
		answer(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL, "取消分享");
		answer(new SendAuth.Resp(), BaseResp.ErrCode.ERR_AUTH_DENIED, "授权失败");
		answer(new SendMessageToWX.Resp(), -1, "未知错误");

		// A SendAuth response left with default fields still shows the authorization-success toast
		// first. It then shows the login-failure toast once the activity finishes, and nobody is
		// logged in.
		WXEntryActivity wx = open(WXEntryActivity.class);
		wx.onResp(new SendAuth.Resp());
		assertEquals("微信授权成功", toast());
		waitUntil(wx::isFinishing);
		assertEquals("微信登录失败，请稍后重试", toast());
		assertFalse(session().loggedin());
		noScreenOpened();
	}
}
