/*
 * Robolectric tests of the trade tab, which shows a different fragment for each stage of the
 * profile: not certified, not opened, not bound, then holdings. advance moves the user along on
 * the server and reloads the profile. retrade makes the tab choose its fragment again, and shown
 * reads that fragment after idling the main looper. The tests check this routing, the inline
 * forms, and the intents and URLs of the share and trade pages. newCertNo draws ID numbers from a
 * counter shared by every test in the process, so the server never sees a repeated number within
 * one run.
 */
package com.alteto.jiucai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.fragment.FragmentTweet;
import com.alteto.jiucai.fragment.trade.BindGuideFragment;
import com.alteto.jiucai.fragment.trade.OpenGuideFragment;
import com.alteto.jiucai.fragment.trade.StockHoldingFragment;
import com.alteto.jiucai.fragment.trade.UpdateCertFragment;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.task.QueryUserInfoTask;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** 交易 tab: certification, account opening, binding, holdings and the trading pages. */
public class TradeJobTest extends JobTest {
	/**
	 * Seeded from the clock modulo 10000, so separate runs against the same server start at
	 * different suffixes.
	 */
	private static long sCert = System.currentTimeMillis() % 10000L;

	/** The session is a process-wide singleton: each test starts it afresh on its own application. */
	/** A well-formed ID number no other user holds. */
	static String newCertNo() {
		// A fixed 14-digit prefix plus a four-digit suffix; for example, sCert 9999 becomes 10000,
		// and % 10000 gives 0, formatted as "0000", so suffixes repeat after 10000 calls.
		return "11010119900101" + String.format("%04d", ++sCert % 10000L);
	}

	/** The fragment the 交易 tab shows now. */
	static Fragment shown(HomeActivity home) {
		// Idling lets pending fragment transactions commit before the frame's fragment is read.
		shadowOf(Looper.getMainLooper()).idle();
		return home.getSupportFragmentManager().findFragmentById(R.id.vFrame);
	}

	static SessionManager session() {
		return SessionManager.getInstance(app());
	}

	/** Moves the logged-in user on the server through the given steps, then reloads the profile as the app does. */
	static void advance(String... steps) {
		for (String s : steps) {
			// Only the certification step takes fields, a fixed name and a fresh ID number; every
			// step must return "S00000", with the response as the failure message.
			JSONObject r = "users/update_cert".equals(s)
					? post(s, "cert_name", "张三", "cert_no", newCertNo()) : post(s);
			assertEquals(r.toJSONString(), "S00000", r.getString("rtn_code"));
		}
		// A one-element array lets the anonymous task set a flag that the lambda below can read.
		final boolean[] done = { false };
		// Runs the app's own profile query so the session holds the new flags, and waits for its
		// success callback.
		new QueryUserInfoTask(app()) {
			@Override
			protected void childAfterSuccess(SessionManager sessionMgr, com.alteto.jiucai.bean.Response resp) {
				done[0] = true;
			}
		}.execute();
		waitUntil(() -> done[0]);
	}

	/** Leaves the 交易 tab and comes back to it, as a user does after the profile changes. */
	static Fragment retrade(HomeActivity home) {
		// Switching to the mine tab and back makes the trade tab pick its fragment again from the
		// updated profile.
		click(home, R.id.rb_main_mine);
		click(home, R.id.rb_main_trade);
		return shown(home);
	}

	@Test
	public void tradeTabRoutesByProfile() {
		loginNewUser();
		HomeActivity home = open(HomeActivity.class);
		// Each advance step moves the tab on by one stage: certify, then open, then bind, then
		// holdings.
		assertTrue(shown(home) instanceof UpdateCertFragment);
		advance("users/update_cert");
		assertTrue(retrade(home) instanceof OpenGuideFragment);
		advance("tms/open");
		assertTrue(retrade(home) instanceof BindGuideFragment);
		advance("tms/bind");
		assertTrue(retrade(home) instanceof StockHoldingFragment);
	}

	@Test
	public void certificationStoresProfileAndMovesOn() {
		loginNewUser();
		HomeActivity home = open(HomeActivity.class);
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_congration).getVisibility());
		String no = newCertNo();
		type(home, R.id.txt_cert_name, "李四");
		type(home, R.id.txt_cert_no, no);
		// The large display splits the 18-digit number 6-8-4, for example 110101-19900101-0001.
		assertEquals(no.substring(0, 6) + "-" + no.substring(6, 14) + "-" + no.substring(14),
				text(home, R.id.txt_large_cert_no));
		click(home, R.id.btn_save);
		assertEquals(str(R.string.lbl_update_cert_ok), awaitToast());
		assertEquals(no, session().getUserProfile().getCertNo());
		// One second of idle main-looper time lets the tab switch to the open guide after the
		// toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shown(home) instanceof OpenGuideFragment);
		assertEquals("李四", post("users/get_userinfo").getString("z_cert_name"));
	}

	@Test
	public void certificationChecksAndShowsServerErrorsInline() {
		loginNewUser();
		String taken = newCertNo();
		// A first user takes this number; the second login is a different user whom the server
		// refuses it.
		post("users/update_cert", "cert_name", "王五", "cert_no", taken);
		loginNewUser();
		HomeActivity home = open(HomeActivity.class);
		type(home, R.id.txt_cert_no, taken);
		// The name is checked before the number: the empty name fails first, then a 14-digit
		// number fails the format check, then the taken number reaches the server, whose error
		// shows inline rather than as a toast.
		click(home, R.id.btn_save);
		assertEquals(str(R.string.lbl_bad_cert_name), awaitToast());
		type(home, R.id.txt_cert_name, "赵六");
		type(home, R.id.txt_cert_no, "11010119900101");
		click(home, R.id.btn_save);
		assertEquals(str(R.string.lbl_bad_cert_no), awaitToast());
		type(home, R.id.txt_cert_no, taken);
		click(home, R.id.btn_save);
		waitUntil(() -> home.findViewById(R.id.txt_err_msg).getVisibility() == View.VISIBLE);
		assertEquals("该身份证号已被其他用户认证", text(home, R.id.txt_err_msg));
		assertTrue(session().getUserProfile().notCertified());
		// Typing another number hides the inline error again.
		type(home, R.id.txt_cert_no, newCertNo());
		assertEquals(View.GONE, home.findViewById(R.id.txt_err_msg).getVisibility());
	}

	@Test
	public void skipLinkOpensDiscoverOnFirstVisitOnly() {
		loginNewUser();
		HomeActivity home = open(HomeActivity.class);
		assertEquals(View.VISIBLE, home.findViewById(R.id.txt_ignore).getVisibility());
		// The skip link jumps to the discover tab; coming back shows the form with neither the
		// link nor the welcome layout.
		click(home, R.id.txt_ignore);
		assertTrue(shown(home) instanceof FragmentTweet);
		assertTrue(((RadioButton) home.findViewById(R.id.rb_main_tweet)).isChecked());
		click(home, R.id.rb_main_trade);
		assertTrue(shown(home) instanceof UpdateCertFragment);
		assertEquals(View.GONE, home.findViewById(R.id.txt_ignore).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.layout_congration).getVisibility());
	}

	@Test
	public void openAccountHandsDataToThinkiveThenRoutesOn() {
		loginNewUser();
		advance("users/update_cert");
		HomeActivity home = open(HomeActivity.class);
		assertTrue(shown(home) instanceof OpenGuideFragment);
		assertFalse(home.findViewById(R.id.btn_complete).isEnabled());
		click(home, R.id.btn_open);
		waitUntil(() -> home.findViewById(R.id.btn_complete).isEnabled());
		// The first log line under that tag carries the data handed over for opening an account;
		// the test checks that it names a package and has a sign field.
		String kh = ShadowLog.getLogsForTag("ThinkiveKHManager").get(0).msg;
		assertTrue(kh, kh.contains("package=com.zhongshan") && kh.contains("\"sign\""));
		// The server records the account as opened once the open button has run.
		assertEquals("1", post("users/get_userinfo").getString("z_open_flag"));
		click(home, R.id.btn_complete);
		waitUntil(() -> shown(home) instanceof BindGuideFragment);
		assertFalse(session().getUserProfile().notOpened());
	}

	@Test
	public void completeWhilePendingSaysSoAndStays() {
		loginNewUser();
		advance("users/update_cert");
		// Marking the open step pending locally makes complete show the pending toast and keep the
		// guide; binding behaves the same way below.
		session().setOpenAcct();
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.btn_complete);
		assertEquals(str(R.string.lbl_open_pending), awaitToast());
		assertTrue(shown(home) instanceof OpenGuideFragment);

		advance("tms/open");
		session().setBindAcct();
		retrade(home);
		click(home, R.id.btn_complete);
		assertEquals(str(R.string.lbl_bind_pending), awaitToast());
		assertTrue(shown(home) instanceof BindGuideFragment);
	}

	@Test
	public void bindOpensBindPageThenRoutesToHoldings() {
		loginNewUser();
		advance("users/update_cert", "tms/open");
		HomeActivity home = open(HomeActivity.class);
		assertTrue(shown(home) instanceof BindGuideFragment);
		// The bind text is the fixed label followed by the profile's open message.
		assertEquals(str(R.string.lbl_bind_text1) + session().getUserProfile().getOpenMsg(),
				text(home, R.id.txt_bind_text));
		click(home, R.id.btn_bind);
		waitUntil(() -> home.findViewById(R.id.btn_complete).isEnabled());
		// The bind button opens the trade page on the bind URL.
		StockTradeActivity page = follow(StockTradeActivity.class);
		assertEquals(str(R.string.title_bind), text(page, R.id.title_text));
		assertTrue(shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl()
				.contains("/m/trades/bind.html"));
		click(home, R.id.btn_complete);
		waitUntil(() -> shown(home) instanceof StockHoldingFragment);
		assertEquals("1", post("users/get_userinfo").getString("z_bind_flag"));
	}

	/** Opens the 交易 tab of a user with a bound account and waits for the holdings. */
	static HomeActivity holdings() {
		loginNewUser();
		advance("users/update_cert", "tms/open", "tms/bind");
		HomeActivity home = open(HomeActivity.class);
		// Waits until the holdings list has rows.
		waitUntil(() -> list(home).getCount() > 0);
		return home;
	}

	static ListView list(Activity a) {
		ListView l = (ListView) a.findViewById(R.id.listView_holding);
		// populateItems makes the shadow build the list's child views, so getChildAt sees the
		// current rows.
		shadowOf(l).populateItems();
		return l;
	}

	/** Waits for the activity the app starts next. */
	static Intent awaitStarted(Class<?> cls) {
		// Some taps start their activity only after background work, so this waits for one to be
		// queued before checking its class.
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		return started(cls);
	}

	@Test
	public void holdingsShowAssetsPositionsAndBulletinOnce() {
		HomeActivity home = holdings();
		// Compares the screen with the server's asset summary; the bound account holds three
		// stocks.
		JSONObject asset = post("stocks/query_holding", "zs_flag", "0").getJSONObject("z_asset");
		assertEquals(asset.getString("total_amt"), text(home, R.id.txt_total_amt));
		assertEquals(asset.getString("income_ratio"), text(home, R.id.txt_total_ratio));
		assertEquals(3, list(home).getCount());
		assertEquals(3, post("stocks/query_holding").getJSONArray("z_stocks").size());

		// The bulletin dialog appears once; after it is confirmed the server reports no bulletin,
		// and returning to the tab opens no new dialog, so the latest dialog is still d.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.lbl_title_bulletin), shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !post("bulletins/latest").getBooleanValue("z_exist"));
		retrade(home);
		waitUntil(() -> list(home).getCount() > 0);
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());

		View refresh = home.findViewById(R.id.btn_refresh);
		// Refresh disables itself until the reload ends.
		refresh.performClick();
		assertFalse(refresh.isEnabled());
		waitUntil(refresh::isEnabled);

		ListView l = list(home);
		// Tapping a row expands its buttons while the other rows stay collapsed.
		l.performItemClick(l.getChildAt(1), 1, 0);
		View row = list(home).getChildAt(1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.layout_cc_buttons).getVisibility());
		assertEquals(View.GONE, list(home).getChildAt(0).findViewById(R.id.layout_cc_buttons).getVisibility());
	}

	@Test
	public void shareIncomeAndStockCard() {
		HomeActivity home = holdings();
		click(home, R.id.btn_share);
		Intent share = started(OpenShareActivity.class);
		assertEquals("income", share.getStringExtra("shareType"));
		assertTrue(new File(share.getStringExtra("filePath")).length() > 0);
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_share).getVisibility());

		// Tapping a holding's name area shares that stock's card, with type "bwh" and its code.
		list(home).getChildAt(0).findViewById(R.id.layout_name_code).performClick();
		share = started(OpenShareActivity.class);
		assertEquals("bwh", share.getStringExtra("shareType"));
		assertEquals("sh600000", share.getStringExtra("stkCode"));
		assertTrue(new File(share.getStringExtra("filePath")).length() > 0);
	}

	@Test
	public void tradeLinksAndRowButtonsOpenTradePages() {
		HomeActivity home = holdings();
		int[] links = { R.id.txt_transfer, R.id.txt_buy, R.id.txt_sell, R.id.txt_cancel };
		String[] trades = { "transfer", "buy", "sell", "cancel" };
		// Each link starts the trade page with its trade name and a URL ending in that name's
		// page; query is checked separately, without a URL.
		for (int k = 0; k < links.length; k++) {
			click(home, links[k]);
			Intent page = awaitStarted(StockTradeActivity.class);
			assertEquals(trades[k], page.getStringExtra("trade"));
			assertTrue(page.getStringExtra("url").endsWith("/m/trades/" + trades[k] + ".html"));
		}
		click(home, R.id.txt_query);
		assertEquals("query", started(StockTradeActivity.class).getStringExtra("trade"));

		ListView l = list(home);
		// Row 2 holds 601318: its sell button appends the code to the sell URL, and its quote
		// button opens the candle chart with the sh-prefixed code.
		l.performItemClick(l.getChildAt(2), 2, 0);
		View row = list(home).getChildAt(2);
		row.findViewById(R.id.txt_cc_sell).performClick();
		Intent sell = awaitStarted(StockTradeActivity.class);
		assertEquals("sell", sell.getStringExtra("trade"));
		assertTrue(sell.getStringExtra("url").endsWith("/m/trades/sell.html?code=601318"));
		row.findViewById(R.id.txt_cc_hq).performClick();
		assertEquals("sh601318", started(StockCandleActivity.class).getStringExtra("stockCode"));
	}

	@Test
	public void buyPageListsHoldingsAndLoadsTappedStock() {
		loginNewUser();
		advance("users/update_cert", "tms/open", "tms/bind");
		// The buy URL comes from the server, as the app would get it.
		String url = post("tms/buy").getString("z_url");
		StockTradeActivity page = open(StockTradeActivity.class, "trade", "buy", "url", url);
		assertEquals(str(R.string.title_buy), text(page, R.id.title_text));
		WebView web = (WebView) page.findViewById(R.id.webView1);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The buy page also lists the three holdings; tapping the second one loads the buy page
		// for its code.
		waitUntil(() -> list(page).getCount() == 3);
		ListView l = list(page);
		l.performItemClick(l.getChildAt(1), 1, 0);
		waitUntil(() -> shadowOf(web).getLastLoadedUrl().endsWith("/m/trades/buy.html?code=300750"));
	}

	@Test
	public void queryPageOpensTodaysOrdersThenTabs() {
		loginNewUser();
		advance("users/update_cert", "tms/open", "tms/bind");
		StockTradeActivity page = open(StockTradeActivity.class, "trade", "query");
		// Query shows tabs instead of holdings and starts on today's orders with tabval=2; tab_jgd
		// then loads tabval=7.
		assertEquals(View.VISIBLE, page.findViewById(R.id.stock_query_tabs).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.layout_holding).getVisibility());
		assertEquals(str(R.string.lbl_tab_drwt), text(page, R.id.title_text));
		WebView web = (WebView) page.findViewById(R.id.webView1);
		// String.valueOf keeps the check from failing on a null URL before the first load.
		waitUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("query.html?tabval=2"));
		click(page, R.id.tab_jgd);
		assertEquals(str(R.string.lbl_tab_jgd), text(page, R.id.title_text));
		waitUntil(() -> shadowOf(web).getLastLoadedUrl().endsWith("query.html?tabval=7"));
	}

	@Test
	public void tradePageOfflineShowsReloadTextThatReloads() {
		loginNewUser();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved so the network can be restored after the offline check.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		String url = "http://127.0.0.1/m/trades/transfer.html";
		StockTradeActivity page = open(StockTradeActivity.class, "trade", "transfer", "url", url);
		WebView web = (WebView) page.findViewById(R.id.webView1);
		// With no active network the page hides the web view and shows the reload text instead.
		assertEquals(View.VISIBLE, page.findViewById(R.id.textView1).getVisibility());
		assertEquals(View.GONE, web.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		// With the network back, tapping the text loads the URL and swaps the views back.
		click(page, R.id.textView1);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.textView1).getVisibility());
	}
}
