/*
 * Exercises the 我 tab of HomeActivity and the screens it opens: the profile header and brokerage
 * figures, an item list that depends on the profile, the gesture lock, avatar, nickname, county,
 * feedback, friend recommendation, payout account, the version dialog, logout and account opening.
 * openMine goes through BridgeActivity, builds HomeActivity from the intent it started, and keeps
 * that controller in the static home. backToMine then pauses and resumes it so the tab reloads, as
 * after returning from a child screen. Lists are read through rows and rowText, which build each
 * row from the adapter and flatten its text, and clickItem taps a row by text prefix. Server state
 * is set up and checked with the inherited post helper.
 */
package com.alteto.jiucai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alteto.jiucai.dao.CountyDao;
import com.alteto.jiucai.services.RegionService;
import com.alteto.jiucai.session.SessionManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The 我 tab and the settings screens it opens. */
public class MineJobTest extends JobTest {

	/**
	 * Shared across tests and replaced by every openMine call; backToMine works only after
	 * openMine in the same test.
	 */
	static ActivityController<HomeActivity> home;

	/** Opens the app as after a sign-in (BridgeActivity loads the profile) and shows the 我 tab. */
	static HomeActivity openMine() {
		Activity bridge = open(BridgeActivity.class);
		// BridgeActivity loads the profile and finishes; the HomeActivity it started is built from
		// that same intent so it gets its extras.
		waitUntil(bridge::isFinishing);
		home = Robolectric.buildActivity(HomeActivity.class, started(HomeActivity.class)).setup();
		HomeActivity h = home.get();
		click(h, R.id.rb_main_mine);
		// The logout button is taken as the sign that the tab's view is in place.
		waitUntil(() -> h.findViewById(R.id.btn_logout) != null);
		return h;
	}

	static void backToMine() {
		home.pause().resume();
	}

	/** A QQ user (no mobile number), signed in as the QQ login does. */
	static void loginQQUser() {
		com.alibaba.fastjson.JSONObject r = post("users/open_signin", "platform", "qq", "openid", newMobile(),
				"nickname", "QQ友");
		SessionManager sm = SessionManager.getInstance(app());
		// Fills the session directly, as the sign-in would, with the guide flag set.
		sm.setGuidedFlag(true);
		sm.setUserId(r.getString("z_user_id"));
		sm.setUserToken(r.getString("z_token"));
	}

	static String rowText(View v) {
		// A TextView gives its text, a ViewGroup joins its children's texts with single spaces,
		// and any other view gives "". TextViews "A" and "B" around an ImageView give "A  B".
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		List<String> l = new ArrayList<String>();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			l.add(rowText(((ViewGroup) v).getChildAt(i)));
		}
		return String.join(" ", l);
	}

	static List<String> rows(Activity a, int listId) {
		ListView lv = (ListView) a.findViewById(listId);
		List<String> l = new ArrayList<String>();
		// Each row is built fresh with getView(i, null, lv), not taken from laid-out children. A
		// list with no adapter yields an empty list.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			l.add(rowText(lv.getAdapter().getView(i, null, lv)));
		}
		return l;
	}

	/** Taps the first row of the list that starts with label. */
	static void clickItem(Activity a, int listId, String label) {
		ListView lv = (ListView) a.findViewById(listId);
		// The first row whose flattened text starts with label is clicked, using the row just
		// built.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (rowText(row).startsWith(label)) {
				lv.performItemClick(row, i, lv.getAdapter().getItemId(i));
				return;
			}
		}
		fail("no row " + label);
	}

	@Test
	public void mineTabShowsProfileBrokerageAndItems() {
		String mobile = loginNewUser();
		// A friend recommended before the tab opens makes the pending brokerage 20.00.
		post("settings/award", "hb_name", "小王", "hb_mobile_no", newMobile());
		HomeActivity h = openMine();
		// The default nickname is "韭菜" followed by the mobile number from index 7 on.
		assertEquals("韭菜" + mobile.substring(7), text(h, R.id.txt_nickname));
		waitUntil(() -> text(h, R.id.txt_brokerage_pending).equals("20.00元"));
		assertEquals("已付0.00元", text(h, R.id.txt_brokerage_paid));
		assertEquals("未付0.00元", text(h, R.id.txt_brokerage_unpaid));
		// The award-method row ends in a bare tab while no payout account is set; once one is set,
		// its description follows the tab.
		assertEquals(Arrays.asList(str(R.string.lbl_my_security), str(R.string.lbl_my_open_acct),
				str(R.string.lbl_my_region), str(R.string.lbl_my_award), str(R.string.lbl_my_award_method) + "\t",
				str(R.string.lbl_my_feedback), str(R.string.lbl_my_appver)), rows(h, R.id.listView1));
	}

	/** A QQ user gets the gesture items instead of account security; a bound one the holder item. */
	@Test
	public void itemsFitTheProfile() {
		loginQQUser();
		// Certifying, opening and binding make the second item the holder item.
		post("users/update_cert", "cert_name", "张三", "cert_no", "11010119900101" + newMobile().substring(7));
		post("tms/open");
		post("tms/bind");
		HomeActivity h = openMine();
		assertEquals("QQ友", text(h, R.id.txt_nickname));
		List<String> items = rows(h, R.id.listView1);
		assertEquals(str(R.string.lbl_setup_guesture), items.get(0));
		assertEquals(str(R.string.lbl_my_holder), items.get(1));

		clickItem(h, R.id.listView1, str(R.string.lbl_setup_guesture));
		SetupLockActivity l = follow(SetupLockActivity.class);
		// The same pattern is drawn twice, once to set it and once to confirm it.
		SecurityJobTest.draw(l, 0, 4, 8, 5);
		SecurityJobTest.draw(l, 0, 4, 8, 5);
		assertEquals(str(R.string.lbl_setup_guesture_ok), awaitToast());
		assertTrue(l.isFinishing());
		// After the reload, the first two items offer changing and erasing the gesture.
		backToMine();
		assertEquals(Arrays.asList(str(R.string.lbl_update_guesture), str(R.string.lbl_erase_guesture)),
				rows(h, R.id.listView1).subList(0, 2));
		clickItem(h, R.id.listView1, str(R.string.lbl_update_guesture));
		// Changing the gesture opens the check screen with action "2".
		assertEquals("2", started(CheckGuestureActivity.class).getStringExtra("action"));
		clickItem(h, R.id.listView1, str(R.string.lbl_erase_guesture));
		assertEquals(str(R.string.lbl_erase_guesture_ok), awaitToast());
		assertEquals(str(R.string.lbl_setup_guesture), rows(h, R.id.listView1).get(0));
	}

	@Test
	public void changeAvatar() throws Exception {
		loginNewUser();
		HomeActivity h = openMine();
		click(h, R.id.layout_avatar);
		Intent pick = started(TakePhotoActivity.class);
		TakePhotoActivity photo = Robolectric.buildActivity(TakePhotoActivity.class, pick).setup().get();
		click(photo, R.id.btn_pick);
		Intent gallery = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File picked = File.createTempFile("picked", ".png");
		// Writes a 37 by 37 PNG so the avatar shown later can be recognised by its width.
		ImageIO.write(new BufferedImage(37, 37, BufferedImage.TYPE_INT_RGB), "png", picked);
		// The picked file is fed back as the gallery result, and the photo screen's result is then
		// handed to the home screen.
		shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertTrue(photo.isFinishing());
		shadowOf(h).receiveResult(pick, Activity.RESULT_OK, shadowOf(photo).getResultIntent());

		assertEquals(str(R.string.lbl_upload_avatar_ok), awaitToast());
		assertEquals(post("users/get_userinfo").getString("z_avatar_url"),
				SessionManager.getInstance(app()).getUserProfile().getAvatarUrl());
		ImageView avatar = (ImageView) h.findViewById(R.id.image_avatar);
		waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 37);
	}

	@Test
	public void changeNickname() {
		loginNewUser();
		HomeActivity h = openMine();
		click(h, R.id.layout_nickname);
		MyprofileActivity p = follow(MyprofileActivity.class);
		assertEquals(text(h, R.id.txt_nickname), text(p, R.id.txt_nickname));
		// The new nickname is "新" followed by newMobile() from index 5 on.
		String nick = "新" + newMobile().substring(5);
		type(p, R.id.txt_nickname, nick);
		click(p, R.id.btn_save);
		assertEquals(str(R.string.lbl_update_nickname_ok), awaitToast());
		later(600);
		assertTrue(p.isFinishing());
		assertEquals(nick, post("users/get_userinfo").getString("z_nickname"));
		backToMine();
		assertEquals(nick, text(h, R.id.txt_nickname));
	}

	@Test
	public void nicknameRules() {
		// The first user's default nickname is kept before a second user logs in, so it is already
		// taken.
		String taken = "韭菜" + loginNewUser().substring(7);
		loginNewUser();
		MyprofileActivity p = open(MyprofileActivity.class);
		// A name of blanks counts as empty, and eleven characters is too long.
		type(p, R.id.txt_nickname, "  ");
		click(p, R.id.btn_save);
		assertEquals(str(R.string.lbl_nickname_empty), awaitToast());
		type(p, R.id.txt_nickname, "一二三四五六七八九十一");
		click(p, R.id.btn_save);
		assertEquals(str(R.string.lbl_nickname_too_long), awaitToast());
		type(p, R.id.txt_nickname, taken);
		click(p, R.id.btn_save);
		assertEquals("该昵称已被使用", awaitToast());
		// After the server refuses the name, the screen stays open.
		later(600);
		assertFalse(p.isFinishing());
	}

	@Test
	public void chooseCounty() {
		loginNewUser();
		// ClientApp starts RegionService, which fills the local county table
		Robolectric.buildService(RegionService.class, new Intent(RegionService.GET_COUNTY_LIST)).create()
				.startCommand(0, 1);
		// Waits until the county table has entries matching "区".
		waitUntil(() -> !CountyDao.getCountyList(app(), "区").isEmpty());
		HomeActivity h = openMine();
		clickItem(h, R.id.listView1, str(R.string.lbl_my_region));
		SelectCountyActivity s = follow(SelectCountyActivity.class);
		SessionManager sm = SessionManager.getInstance(app());
		// The server is asked to locate the coordinates the session holds. At first the list must
		// show only that located name.
		String located = post("regions/locate", "latitude", sm.getLbsLatitude(), "longitude", sm.getLbsLongitude())
				.getString("z_region_name");
		waitUntil(() -> rows(s, R.id.listView1).equals(Arrays.asList(located)));
		type(s, R.id.txt_county, "浦东");
		// After typing, the located name stays first and the match follows it.
		assertEquals(Arrays.asList(located, "上海市 浦东新区"), rows(s, R.id.listView1));
		ListView lv = (ListView) s.findViewById(R.id.listView1);
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
		waitUntil(s::isFinishing);
		assertEquals("310115", post("users/get_userinfo").getString("z_region_id"));
		backToMine();
		assertTrue(rows(h, R.id.listView1).contains("当前区县：上海市 浦东新区"));
	}

	@Test
	public void feedback() {
		loginNewUser();
		HomeActivity h = openMine();
		clickItem(h, R.id.listView1, str(R.string.lbl_my_feedback));
		FeedbackActivity f = follow(FeedbackActivity.class);
		// The text is six characters with its blanks but three without, and it is refused, so
		// blanks are not counted.
		type(f, R.id.txt_feedback, " 太慢了  ");
		click(f, R.id.btn_save);
		assertEquals("意见反馈不能够小于5个字符", awaitToast());
		type(f, R.id.txt_feedback, "行情刷新太慢了");
		type(f, R.id.txt_contact, "QQ 12345");
		click(f, R.id.btn_save);
		assertEquals(str(R.string.lbl_thank_your_feedback), awaitToast());
		later(500);
		assertTrue(f.isFinishing());
	}

	@Test
	public void recommendFriends() {
		String mobile = loginNewUser();
		HomeActivity h = openMine();
		clickItem(h, R.id.listView1, str(R.string.lbl_my_award));
		AwardActivity a = loaded(follow(AwardActivity.class));
		assertEquals(mobile, text(a, R.id.txt_mobile_no1));
		type(a, R.id.txt_hb_name, "小李");
		// A ten-digit number is refused as a malformed friend number.
		type(a, R.id.txt_hb_mobile_no, "2581234567");
		click(a, R.id.btn_save);
		assertEquals("小伙伴的手机号码格式不正确", awaitToast());
		String friend = newMobile();
		type(a, R.id.txt_hb_mobile_no, friend);
		click(a, R.id.btn_save);
		assertEquals("谢谢推荐小伙伴", awaitToast());
		waitUntil(() -> a.findViewById(R.id.layout_huoban).getVisibility() == View.VISIBLE);
		assertEquals("你还没有兑奖，加油噢", text(a, R.id.txt_total_amt));
		List<String> guys = rows(a, R.id.listView);
		assertEquals(1, guys.size());
		// A row shows the name, the number, 20, eight digits and a status, joined by spaces. The
		// form is cleared after a success.
		assertTrue(guys.get(0), guys.get(0).matches("小李 " + friend + " 20 \\d{8} 待注册"));
		assertEquals("", text(a, R.id.txt_hb_name));
	}

	/** Waits for the friends list to load: the load empties the form. */
	static AwardActivity loaded(AwardActivity a) {
		// Settling first lets the load clear the form before the test types, so typed text is not
		// wiped.
		settle();
		return a;
	}

	/** Name and own-mobile rules, the server's refusals, and the total once a friend is paid. */
	@Test
	public void recommendRules() {
		loginQQUser();
		AwardActivity a = loaded(open(AwardActivity.class));
		// A QQ user has no mobile number, so the screen asks for one.
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_mobile_noexist).getVisibility());
		type(a, R.id.txt_hb_mobile_no, newMobile());
		click(a, R.id.btn_save);
		assertEquals("请输入小伙伴的姓名", awaitToast());
		type(a, R.id.txt_hb_name, "小赵");
		type(a, R.id.txt_mobile_no, "1581234");
		click(a, R.id.btn_save);
		assertEquals("你领奖的手机号码格式不正确", awaitToast());
		String own = newMobile();
		type(a, R.id.txt_mobile_no, own);
		type(a, R.id.txt_hb_mobile_no, own);
		click(a, R.id.btn_save);
		// Recommending one's own number is refused. A different number succeeds and saves the own
		// number into the profile.
		assertEquals("不能推荐自己", awaitToast());
		String friend = newMobile();
		type(a, R.id.txt_hb_mobile_no, friend);
		click(a, R.id.btn_save);
		assertEquals("谢谢推荐小伙伴", awaitToast());
		assertEquals(own, SessionManager.getInstance(app()).getUserProfile().getMobileNo());

		// the friend signs up and a payout account is set: the award counts as paid
		post("captchas/send", "sms_type", "signin", "mobile_no", friend);
		// The friend signs in with the code the sms helper reads for that number.
		post("users/signin", "mobile_no", friend, "password", "x", "captcha", sms(friend));
		post("users/refund/save", "zhifubao", own);
		AwardActivity b = open(AwardActivity.class);
		waitUntil(() -> text(b, R.id.txt_total_amt).equals("已经兑奖：20元"));
	}

	@Test
	public void payoutAccount() {
		loginNewUser();
		// The payout account is set before the screen opens, so its field is filled on load.
		post("users/refund/save", "zhifubao", "me@pay.cn");
		HomeActivity h = openMine();
		clickItem(h, R.id.listView1, str(R.string.lbl_my_award_method));
		AwardMethodActivity m = follow(AwardMethodActivity.class);
		waitUntil(() -> text(m, R.id.txt_zhifubao).equals("me@pay.cn"));
		// With both the payment field and the bank field empty, saving is refused. A bank number
		// alone is accepted.
		type(m, R.id.txt_zhifubao, "");
		click(m, R.id.btn_save);
		assertEquals("请输入支付宝账号或者银行卡号码", awaitToast());
		type(m, R.id.txt_bankno, "6222020200001234");
		click(m, R.id.btn_save);
		assertEquals("保存成功", awaitToast());
		later(500);
		assertTrue(m.isFinishing());
		assertEquals("6222020200001234", post("users/refund/query").getString("z_bankno"));
		backToMine();
		// The item shows the card's last four digits after the tab.
		assertTrue(rows(h, R.id.listView1).contains(str(R.string.lbl_my_award_method) + "\t银行卡 尾号1234"));
	}

	@Test
	public void versionAndLogout() throws Exception {
		loginNewUser();
		HomeActivity h = openMine();
		clickItem(h, R.id.listView1, str(R.string.lbl_my_appver));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		PackageInfo pi = app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
		// The message puts the version code and the version name on separate lines joined by \r\n.
		assertEquals("版本号：" + pi.versionCode + "\r\n版本名称：" + pi.versionName,
				shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		later(0);
		assertFalse(d.isShowing());

		click(h, R.id.btn_logout);
		// The negative button keeps the session; the positive one ends it and finishes the home
		// screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		later(0);
		assertTrue(SessionManager.getInstance(app()).loggedin());
		click(h, R.id.btn_logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		later(0);
		assertFalse(SessionManager.getInstance(app()).loggedin());
		assertTrue(h.isFinishing());
	}

	@Test
	public void openAccountHandsOverToThinkive() throws Exception {
		loginNewUser();
		HomeActivity h = openMine();
		clickItem(h, R.id.listView1, str(R.string.lbl_my_open_acct));
		// Opening an account is refused until the user is certified.
		assertEquals("请先完成实名认证", awaitToast());
		String certNo = "11010119900101" + newMobile().substring(7);
		post("users/update_cert", "cert_name", "张三", "cert_no", certNo);
		clickItem(h, R.id.listView1, str(R.string.lbl_my_open_acct));
		// The hand-over is seen only through the log under this tag.
		waitUntil(() -> !ShadowLog.getLogsForTag("ThinkiveKHManager").isEmpty());
		String msg = ShadowLog.getLogsForTag("ThinkiveKHManager").get(0).msg;
		assertTrue(msg, msg.startsWith("startKH package=com.zhongshan data="));
		// The JSON after "data=" holds a URL-encoded Base64 string. Decoded, it is JSON carrying
		// the cert number just posted.
		String data = URLDecoder.decode(JSON.parseObject(msg.substring(msg.indexOf("data=") + 5)).getString("data"),
				"UTF-8");
		assertEquals(certNo, JSON.parseObject(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8))
				.getString("cert_no"));
		// The server records the user's open flag as "1" once the hand-over is done.
		assertEquals("1", post("users/get_userinfo").getString("z_open_flag"));
	}
}
