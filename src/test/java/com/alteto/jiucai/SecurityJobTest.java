/*
 * Robolectric tests of the account security screens: changing and resetting the login password,
 * and setting, checking and erasing the gesture lock. Each test logs in a fresh user and drives
 * the activities through the shared JobTest helpers. It then checks the outcome on screen and also
 * against the server, with a direct login or the stored lock pattern. draw feeds synthetic touch
 * events to the lock view, so the view must be laid out first. The idle-lock and blocked-time
 * cases are reached by back-dating stored timestamps rather than by waiting.
 */
package com.alteto.jiucai;

import static com.alteto.jiucai.MineJobTest.clickItem;
import static com.alteto.jiucai.MineJobTest.later;
import static com.alteto.jiucai.MineJobTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.lock.LockPatternView;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.util.TeslaUtil;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** Account security: passwords, the gesture lock. */
public class SecurityJobTest extends JobTest {

	/** Draws a pattern with one finger across the cells (0..8, row by row) of the screen's lock view. */
	static void draw(Activity a, int... cells) {
		// Runs pending main-looper work so the lock view is measured; the width assertion below
		// fails fast if it is not.
		shadowOf(Looper.getMainLooper()).idle();
		LockPatternView v = (LockPatternView) a.findViewById(R.id.lpv_lock);
		assertTrue(v.getWidth() > 0);
		// Each cell is a third of the padded width and height, and the gesture touches its centre:
		// cell 5 is column 5 % 3 = 2, row 5 / 3 = 1, so x = paddingLeft + 2.5 * cw.
		float cw = (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 3f;
		float ch = (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 3f;
		long t = SystemClock.uptimeMillis();
		float x = 0, y = 0;
		for (int i = 0; i < cells.length; i++) {
			x = v.getPaddingLeft() + (cells[i] % 3 + 0.5f) * cw;
			y = v.getPaddingTop() + (cells[i] / 3 + 0.5f) * ch;
			// The first cell is a DOWN and the rest are MOVEs one millisecond apart, all sharing
			// the down time t so the view sees a single gesture.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// The UP at the last point ends the gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + cells.length, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static String lock() {
		// The stored pattern as a string such as "[0, 1, 2, 5]", or empty when no lock is set.
		return new LockPatternUtils(app()).getLockPatternString();
	}

	/** Ten idle minutes have passed since the last screen was left. */
	private static void idleTenMinutes() {
		// Back-dates lockedTime by 601000 ms, ten minutes and one second, so the next screen
		// opened is past the idle limit.
		app().getSharedPreferences("istock", 0).edit().putLong("lockedTime", new Date().getTime() - 601000).commit();
	}

	private static String login(String mobile, String pwd) {
		// Logs in straight against the server with the encoded password and returns the result
		// code; these tests treat "S00000" as success.
		return post("users/login", "mobile_no", mobile, "password", TeslaUtil.encodePwd(pwd)).getString("rtn_code");
	}

	private static Drawable mark(Activity a, int id) {
		// Index 0 is the left compound drawable, the marker the tests compare by identity with the
		// activity's green or gray marker.
		return ((TextView) a.findViewById(id)).getCompoundDrawables()[0];
	}

	private static SecurityActivity openSecurity() {
		// Reaches the security screen as a user does, from the mine tab's list row, and returns
		// the activity that the click started.
		MineJobTest.openMine();
		clickItem(MineJobTest.home.get(), R.id.listView1, str(R.string.lbl_my_security));
		return follow(SecurityActivity.class);
	}

	@Test
	public void changePassword() {
		String mobile = loginNewUser();
		SecurityActivity s = openSecurity();
		clickItem(s, R.id.listView1, str(R.string.lbl_update_logon_pwd));
		UpdatePwdActivity u = follow(UpdatePwdActivity.class);
		assertEquals("韭菜账号：" + mobile, text(u, R.id.txt_mobile_no));
		type(u, R.id.txt_old_pwd, PASSWORD);
		type(u, R.id.txt_new_pwd, "newpass99");
		assertSame(u.mGreenMarker, mark(u, R.id.txt_add_or_update));
		assertSame(u.mGreenMarker, mark(u, R.id.txt_two_mixedin));
		// The token is taken before saving so the test can check that a successful change gives
		// the session a new one.
		String token = SessionManager.getInstance(app()).getUserToken();
		click(u, R.id.btn_save);
		assertEquals("酷比了！修改密码成功。", awaitToast());
		assertNotEquals(token, SessionManager.getInstance(app()).getUserToken());
		// The new-password field is cleared on success, and the screen is finishing once
		// later(1500) has run.
		assertEquals("", text(u, R.id.txt_new_pwd));
		later(1500);
		assertTrue(u.isFinishing());
		// Shows that the server took the change: the new password now logs in.
		assertEquals("S00000", login(mobile, "newpass99"));
	}

	/** The length and letters-and-digits marks, the format checks and a wrong old password. */
	@Test
	public void passwordRules() {
		loginNewUser();
		UpdatePwdActivity u = open(UpdatePwdActivity.class);
		// Each row holds a new password, the expected length mark and the expected
		// letters-and-digits mark; for example, nine letters pass the length mark but not the mix
		// mark, while 17 characters pass the mix mark but not the length mark.
		String[][] cases = { { "abc1", "gray", "green" }, { "abcdefghi", "green", "gray" },
				{ "abcdefgh123456789", "gray", "green" }, { "12345678", "green", "gray" } };
		for (String[] c : cases) {
			type(u, R.id.txt_new_pwd, c[0]);
			assertSame(c[0], c[1].equals("green") ? u.mGreenMarker : u.mGrayMarker, mark(u, R.id.txt_add_or_update));
			assertSame(c[0], c[2].equals("green") ? u.mGreenMarker : u.mGrayMarker, mark(u, R.id.txt_two_mixedin));
		}
		// The old password is checked first, so this 8-letter one is refused for its format; after
		// that, the new field still holds the digits-only "12345678" from the loop, which fails
		// its own format check.
		type(u, R.id.txt_old_pwd, "abcdefgh");
		click(u, R.id.btn_save);
		assertEquals(str(R.string.lbl_bad_oldpwd_format), awaitToast());
		type(u, R.id.txt_old_pwd, PASSWORD);
		click(u, R.id.btn_save);
		assertEquals(str(R.string.lbl_bad_newpwd_format), awaitToast());
		// Both fields are now well formed, so the request reaches the server, whose wrong-password
		// message becomes the toast while the screen stays open.
		type(u, R.id.txt_old_pwd, "wrong1234");
		type(u, R.id.txt_new_pwd, "newpass99");
		click(u, R.id.btn_save);
		assertEquals("原密码错误", awaitToast());
		assertFalse(u.isFinishing());
	}

	@Test
	public void resetPassword() {
		String mobile = loginNewUser();
		SecurityActivity s = openSecurity();
		clickItem(s, R.id.listView1, str(R.string.lbl_find_logon_pwd));
		ResetPwdActivity r = follow(ResetPwdActivity.class);
		click(r, R.id.btn_send_captcha);
		// The send button disables itself while a code is pending, so waiting for that shows the
		// request went out.
		waitUntil(() -> !r.findViewById(R.id.btn_send_captcha).isEnabled());
		assertEquals("the code comes only by SMS", "", text(r, R.id.txt_captcha));
		// sms(mobile) supplies the code a user would read from the text message.
		type(r, R.id.txt_captcha, sms(mobile));
		type(r, R.id.txt_password, "reset2024x");
		click(r, R.id.btn_next_step);
		assertEquals(str(R.string.lbl_reset_pwd_ok), awaitToast());
		later(1500);
		assertTrue(r.isFinishing());
		assertEquals("S00000", login(mobile, "reset2024x"));
	}

	@Test
	public void resetPasswordRules() {
		loginNewUser();
		ResetPwdActivity r = open(ResetPwdActivity.class);
		// Checks run in this order: a two-digit code fails locally, then a short password fails,
		// then a well-formed but wrong code is refused by the server.
		type(r, R.id.txt_captcha, "12");
		type(r, R.id.txt_password, "reset2024x");
		click(r, R.id.btn_next_step);
		assertEquals(str(R.string.lbl_bad_captcha), awaitToast());
		type(r, R.id.txt_captcha, "123456");
		type(r, R.id.txt_password, "reset");
		click(r, R.id.btn_next_step);
		assertEquals(str(R.string.lbl_bad_newpwd_format), awaitToast());
		type(r, R.id.txt_password, "reset2024x");
		click(r, R.id.btn_next_step);
		assertEquals("验证码错误或已失效", awaitToast());
		// With the stored mobile number emptied, asking for a code fails the local number check.
		SessionManager.getInstance(app()).updateUserProfiles("mobileNo", "");
		click(r, R.id.btn_send_captcha);
		assertEquals(str(R.string.lbl_bad_mobile_no), awaitToast());
	}

	@Test
	public void setChangeAndEraseGesture() {
		loginNewUser();
		SecurityActivity s = openSecurity();
		clickItem(s, R.id.listView1, str(R.string.lbl_setup_guesture));
		SetupLockActivity l = follow(SetupLockActivity.class);
		// The first draw asks for the same pattern again; the matching second draw saves it and
		// returns to the security list.
		draw(l, 0, 1, 2, 5);
		assertEquals(str(R.string.lockscreen_input_pwd_second), text(l, R.id.title));
		draw(l, 0, 1, 2, 5);
		assertEquals(str(R.string.lbl_setup_guesture_ok), awaitToast());
		assertEquals("[0, 1, 2, 5]", lock());
		s = follow(SecurityActivity.class);
		// Once a lock exists, the list offers change and erase rows in place of setup.
		assertEquals(Arrays.asList(str(R.string.lbl_update_logon_pwd), str(R.string.lbl_find_logon_pwd),
				str(R.string.lbl_update_guesture), str(R.string.lbl_erase_guesture)), rows(s, R.id.listView1));

		clickItem(s, R.id.listView1, str(R.string.lbl_update_guesture));
		// Changing the lock first asks for the current pattern; drawing it correctly closes the
		// check and opens setup.
		CheckGuestureActivity c = follow(CheckGuestureActivity.class);
		draw(c, 0, 1, 2, 5);
		assertTrue(c.isFinishing());
		l = follow(SetupLockActivity.class);
		draw(l, 6, 7, 8, 5, 4);
		draw(l, 6, 7, 8, 5, 4);
		assertEquals("[6, 7, 8, 5, 4]", lock());
		s = follow(SecurityActivity.class);

		clickItem(s, R.id.listView1, str(R.string.lbl_erase_guesture));
		assertEquals(str(R.string.lbl_erase_guesture_ok), awaitToast());
		// Erasing clears the stored pattern, and the third row goes back to the setup item.
		assertEquals("", lock());
		assertEquals(str(R.string.lbl_setup_guesture), rows(s, R.id.listView1).get(2));
	}

	@Test
	public void setupLockRules() {
		loginNewUser();
		SetupLockActivity l = open(SetupLockActivity.class);
		// Three cells are too few; a four-cell pattern is accepted as the first step.
		draw(l, 0, 1, 2);
		assertEquals(str(R.string.lockscreen_pwd_too_short), awaitToast());
		draw(l, 0, 3, 6, 7);
		// A mismatched second draw saves nothing, yet the first draw is kept, so one more draw of
		// 0, 3, 6, 7 completes setup.
		draw(l, 0, 3, 6, 8);
		assertEquals(str(R.string.lockscreen_pwd_not_match), awaitToast());
		assertEquals("", lock());
		draw(l, 0, 3, 6, 7);
		assertEquals(str(R.string.lbl_setup_guesture_ok), awaitToast());
		assertEquals("[0, 3, 6, 7]", lock());
	}

	@Test
	public void idleLockLetsTheRightPatternIn() {
		loginNewUser();
		SetupLockActivity l = open(SetupLockActivity.class);
		draw(l, 2, 4, 6, 7);
		draw(l, 2, 4, 6, 7);
		// Right after setup no idle time has passed, so opening another screen starts no gesture
		// check; the only started activity is the SecurityActivity from the setup flow.
		open(FeedbackActivity.class);
		started(SecurityActivity.class);
		assertNull(shadowOf(app()).getNextStartedActivity());

		// Once the stored time is past the idle limit, opening a screen starts the gesture check
		// with action "1"; the right pattern closes it and clears the locked state.
		idleTenMinutes();
		open(FeedbackActivity.class);
		CheckGuestureActivity c = follow(CheckGuestureActivity.class);
		assertEquals("1", c.getIntent().getStringExtra("action"));
		draw(c, 2, 4, 6, 7);
		assertTrue(c.isFinishing());
		assertFalse(new LockPatternUtils(app()).isLocked());
	}

	@Test
	public void wrongPatternsBlockAndForgotLogsOut() {
		loginNewUser();
		// Stores the pattern directly, skipping setup, and opens the check with the same action
		// the idle lock uses.
		new LockPatternUtils(app()).saveLockPattern(LockPatternUtils.stringToPattern("[0, 1, 2, 5]"));
		CheckGuestureActivity c = open(CheckGuestureActivity.class, "action", "1");
		// Each wrong pattern, including the three-cell one, uses up a try: two left, then one
		// left, then none.
		draw(c, 0, 1, 2, 4);
		assertEquals("手势密码错误，还有 2 次机会", awaitToast());
		draw(c, 0, 1, 2);
		assertEquals("手势密码错误，还有 1 次机会", awaitToast());
		draw(c, 3, 4, 5, 8);
		assertEquals("手势密码错误", awaitToast());
		// Once blocked, even the right pattern is refused and the screen stays open.
		draw(c, 0, 1, 2, 5);
		assertEquals(str(R.string.lbl_locked), awaitToast());
		assertFalse(c.isFinishing());
		// two minutes later the right pattern lets in
		SessionManager.getInstance(app()).setBlockedTime(new Date().getTime() - 121000);
		draw(c, 0, 1, 2, 5);
		assertTrue(c.isFinishing());

		CheckGuestureActivity f = open(CheckGuestureActivity.class, "action", "1");
		// Forgetting the pattern logs the user out, closes the check and starts sign-in.
		click(f, R.id.btn_forget_guesture);
		assertFalse(SessionManager.getInstance(app()).loggedin());
		assertTrue(f.isFinishing());
		started(SigninActivity.class);
	}
}
