/*
 * Drives the app's market screens end to end under Robolectric: the home tab's index tiles and
 * watch list, stock search, the intraday and day K-line detail pages, the candle screen, danmaku,
 * the news tab, order gating, and the offline, unknown-code and stale-session cases. Each test
 * logs in a fresh user and opens activities. It then checks what the widgets show against what the
 * inherited post helper gets from the server for the same query. Screens opened through live, or
 * added to mScreens directly, are paused, stopped and destroyed by closeScreens after every test.
 * Private chart and view state is read by reflection through field.
 */
package com.alteto.jiucai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.dao.StockDao;
import com.alteto.jiucai.fragment.FragmentTweet;
import com.alteto.jiucai.fragment.tweet.StockQueryFragment;
import com.alteto.jiucai.services.StockService;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.task.QueryUserInfoTask;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

import cn.limc.androidcharts.entity.DateValueEntity;
import cn.limc.androidcharts.entity.IStickEntity;
import cn.limc.androidcharts.entity.LineEntity;
import cn.limc.androidcharts.entity.ListChartData;
import cn.limc.androidcharts.entity.OHLCEntity;
import cn.limc.androidcharts.view.MASlipCandleStickChart;
import cn.limc.androidcharts.view.SlipLineChart;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: the market jobs, run as a user runs them. */
public class MarketJobsTest extends JobTest {

	/** The session is a process-wide singleton: each test starts it afresh on its own application. */
	private final List<ActivityController<?>> mScreens = new ArrayList<ActivityController<?>>();

	/** Opens a screen that polls or plays, to be closed (pause, stop, destroy) after the test. */
	<T extends Activity> T live(Class<T> cls, String... kv) {
		// Builds the launch intent for cls. The extras come from kv, read as alternating key and
		// value strings.
		Intent i = new Intent(app(), cls);
		// Pairs are read in order. A trailing key with no value is dropped, because the loop needs
		// k + 1 < kv.length: ("stockCode", "sh600000", "stockName") puts only stockCode.
		for (int k = 0; k + 1 < kv.length; k += 2) {
			i.putExtra(kv[k], kv[k + 1]);
		}
		// Robolectric's setup() takes the activity through create, start and resume, so it is live
		// when returned.
		ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		// Registering the controller is what lets closeScreens tear it down after the test.
		mScreens.add(c);
		return c.get();
	}

	/**
	 * Runs after every test, including failed ones. The lifecycle calls go in pause, stop, destroy
	 * order so each screen ends as Android would end it.
	 */
	@After
	public void closeScreens() {
		for (ActivityController<?> c : mScreens) {
			c.pause().stop().destroy();
		}
	}

	/** A row of a list as the list lays it out. */
	static View row(ListView list, int i) {
		// Makes the ListView lay out its rows from the adapter; without it getChildAt can return
		// null. i is the index among laid-out children, which equals the adapter position only
		// while the list is not scrolled.
		shadowOf(list).populateItems();
		return list.getChildAt(i);
	}

	/**
	 * Reads the colour the TextView under parent currently draws with. The cast fails if id names
	 * a view that is not a TextView.
	 */
	static int color(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getCurrentTextColor();
	}

	/** A field of a stand-in view, which keeps what the app handed it. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		// Walks from the object's own class up through its superclasses. The first class that
		// declares name wins, so a subclass field hides a same-named one higher up.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				// setAccessible(true) normally prevents this; if access still fails, the checked
				// exception is rethrown unchecked so callers need no throws clause.
				throw new RuntimeException(e);
			}
		}
		// Reached only after the loop has gone past Object without finding the field.
		throw new AssertionError("no field " + name);
	}

	/**
	 * Returns the server's followed-stock list as JSON text, so tests compare it with literals
	 * such as "[]" or [{"code":"sh600000"}].
	 */
	static String favs() {
		return post("favs/list_stock", "fav_type", "Stock").getJSONArray("z_favs").toString();
	}

	@Test
	public void discoverTabShowsIndexesAndWatchList() {
		loginNewUser();
		// One stock is followed on the server before the home screen opens, so the watch list must
		// end up with exactly one row.
		post("favs/add_stock", "fav_type", "Stock", "code", "sh600000");
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.rb_main_tweet);
		later(100);
		View sh = home.findViewById(R.id.stockIndexView_sh);
		waitUntil(() -> text(sh, R.id.txt_number).length() > 0);
		assertEquals(post("stocks/query_hq3").getJSONObject("z_sh").getString("name"), text(sh, R.id.txt_name));
		// A delta starting with "-" expects gy_green, anything else gy_red. The same colour must
		// be on both the number and the ratio.
		int sign = text(sh, R.id.txt_delta).startsWith("-") ? R.color.gy_green : R.color.gy_red;
		assertEquals(app().getColor(sign), color(sh, R.id.txt_number));
		assertEquals(app().getColor(sign), color(sh, R.id.txt_ratio));
		sh.performClick();
		// Tapping the tile opens the candle screen for the index code sh000001.
		assertEquals("sh000001", started(StockCandleActivity.class).getStringExtra("stockCode"));

		ListView list = (ListView) home.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter() != null && list.getCount() == 1);
		assertEquals(View.GONE, home.findViewById(R.id.layout_plus).getVisibility());
		assertEquals("浦发银行", text(row(list, 0), R.id.txt_name));
		assertEquals("600000", text(row(list, 0), R.id.txt_code));
		shadowOf(list).performItemClick(0);
		assertEquals("sh600000", started(StockDetailActivity.class).getStringExtra("stockCode"));

		// The first long press is answered with the negative button, so the row must survive; the
		// second is confirmed and must remove it on the server as well.
		row(list, 0).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(1, list.getCount());
		row(list, 0).performLongClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(str(R.string.lbl_delete_stock_fav_ok), awaitToast());
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_plus).getVisibility());
		assertEquals("[]", favs());

		click(home, R.id.btn_query);
		later(0);
		assertTrue(frag(home) instanceof StockQueryFragment);
		waitUntil(() -> ((ListView) frag(home).getView().findViewById(R.id.listView1)).getAdapter() != null);
		mScreens.add(Robolectric.buildActivity(SearchStock.class).setup()); // opened from a stock page, it takes the list's context
		click(home, R.id.btn_close);
		later(0);
		assertTrue(frag(home) instanceof FragmentTweet);
		// executePendingTransactions makes each fragment swap take effect at once. The close
		// therefore lands before the query fragment's data arrives, and after settle the tweet
		// fragment must still be the one shown.
		click(home, R.id.btn_query);
		home.getSupportFragmentManager().executePendingTransactions();
		click(home, R.id.btn_close); // before the followed stocks come back
		home.getSupportFragmentManager().executePendingTransactions();
		settle();
		assertTrue(frag(home) instanceof FragmentTweet);
	}

	@Test
	public void discoverIndexesRefreshAgainAfterAPause() {
		loginNewUser();
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		mScreens.add(c);
		click(c.get(), R.id.rb_main_tweet);
		later(100);
		View sh = c.get().findViewById(R.id.stockIndexView_sh);
		waitUntil(() -> text(sh, R.id.txt_number).length() > 0);
		c.pause();
		later(60000); // a poll due while away
		settle();
		((TextView) sh.findViewById(R.id.txt_number)).setText("");
		c.resume();
		later(100);
		waitUntil(() -> text(sh, R.id.txt_number).length() > 0);
	}

	static Fragment frag(HomeActivity home) {
		// The fragment currently placed in the vFrame container, which the tab buttons swap.
		return home.getSupportFragmentManager().findFragmentById(R.id.vFrame);
	}

	/** Runs the services the app started, as Android would: StockService fills the stock table. */
	static void runServices() {
		Intent service;
		// Drains every service intent the app started. Only REFRESH_STOCK_LIST intents are run;
		// all others are taken off the queue and ignored.
		while ((service = shadowOf(app()).getNextStartedService()) != null) {
			if (StockService.REFRESH_STOCK_LIST.equals(service.getAction())) {
				// startCommand(0, 1) passes no flags and start id 1, as for a first start.
				Robolectric.buildService(StockService.class, service).create().startCommand(0, 1);
			}
		}
		// Returns only once the local stock table has at least one "sh" entry, which the search
		// screen reads from.
		waitUntil(() -> !StockDao.getStockList(app(), new ArrayList<String>(), "sh").isEmpty());
	}

	@Test
	public void stockSearchFindsAddsOpensAndKeepsHistory() {
		loginNewUser();
		// Search looks stocks up in the local table, so that table is filled before the screen
		// opens.
		runServices();
		ActivityController<SearchStock> c = Robolectric.buildActivity(SearchStock.class).setup();
		SearchStock search = c.get();
		ListView list = (ListView) search.findViewById(R.id.listView1);
		later(0);
		// Three kinds of key, initials, digits and a name prefix, must each narrow the list to the
		// same single stock.
		for (String key : new String[] { "PFYH", "600000", "浦发" }) {
			type(search, R.id.txt_stock, key);
			assertEquals(1, list.getCount());
			assertEquals("浦发银行", text(row(list, 0), R.id.textView1));
			// The second line joins the six-digit code and the initials with three spaces.
			assertEquals("600000   PFYH", text(row(list, 0), R.id.textView_averageprice));
		}
		type(search, R.id.txt_stock, "银行");
		// A broader key gives three rows, and a key that matches nothing gives an empty list.
		assertEquals(3, list.getCount());
		type(search, R.id.txt_stock, "ZZZZ");
		assertEquals(0, list.getCount());

		type(search, R.id.txt_stock, "PFYH");
		CheckBox check = (CheckBox) row(list, 0).findViewById(R.id.checkBox1);
		assertFalse(check.isChecked());
		check.performClick();
		assertEquals(str(R.string.lbl_add_stock_fav_ok), awaitToast());
		assertEquals("[{\"code\":\"sh600000\"}]", favs());

		shadowOf(list).performItemClick(0);
		Intent detail = started(StockDetailActivity.class);
		assertEquals("sh600000", detail.getStringExtra("stockCode"));
		assertEquals("浦发银行", detail.getStringExtra("stockName"));

		// A pause and resume reloads the screen. It now shows the history, holding the stock just
		// opened, with its box ticked because it is followed.
		c.pause().resume();
		View clear = search.findViewById(R.id.btn_clear_history);
		waitUntil(() -> clear.getVisibility() == View.VISIBLE && list.getCount() == 1);
		assertEquals("浦发银行", text(row(list, 0), R.id.textView1));
		assertTrue(((CheckBox) row(list, 0).findViewById(R.id.checkBox1)).isChecked());
		((CheckBox) row(list, 0).findViewById(R.id.checkBox1)).performClick();
		assertEquals(str(R.string.lbl_delete_stock_fav_ok), awaitToast());
		assertEquals("[]", favs());

		clear.performClick();
		assertEquals(0, list.getCount());
		assertEquals(View.GONE, search.findViewById(R.id.layout_clear_history).getVisibility());
		c.pause().resume();
		later(0);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(0, list.getCount());

		c.pause().resume();
		// The key is typed before the reload's followed-stock answer returns. Once settled,
		// clicking row 2 must open the stock whose name that row shows, so the late answer must
		// not leave the list and its click data out of step.
		type(search, R.id.txt_stock, "银行"); // typed before the followed stocks come back
		settle();
		shadowOf(list).performItemClick(2);
		assertEquals(text(row(list, 2), R.id.textView1), started(StockDetailActivity.class).getStringExtra("stockName"));

		click(search, R.id.btn_close);
		assertTrue(search.isFinishing());
	}

	/** Takes the account steps on the server (users/update_cert, tms/open, tms/bind); the app reloads the profile. */
	static void account(String... steps) {
		for (String step : steps) {
			// Every step is posted with the same name and an id number made from "11010119" and
			// newMobile() without its first character.
			post(step, "cert_name", "张三", "cert_no", "11010119" + newMobile().substring(1));
		}
		// A one-element array lets the anonymous task subclass set the flag from its callback.
		boolean[] done = { false };
		// Reloads the profile with the app's own task, so the app sees the new account state. The
		// wait ends only when childAfterSuccess runs; if the task never succeeds, the flag stays
		// false.
		new QueryUserInfoTask(app()) {
			@Override
			protected void childAfterSuccess(SessionManager session, Response resp) {
				done[0] = true;
			}
		}.execute();
		waitUntil(() -> done[0]);
	}

	static JSONObject realquest(String code, String kind) {
		// z_data holds JSON as a string, so it is parsed a second time. kind is sent as a
		// parameter name with the value "0".
		return JSON.parseObject(post("stocks/realquest", "wjf_stkLabel", code, kind, "0").getString("z_data"));
	}

	static void touch(View v, float x, int action) {
		// Sends one event at x and half the view's height, with down time, event time and meta
		// state all 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0));
	}

	@Test
	public void intradayQuoteShowsBookChartsAndTrades() {
		loginNewUser();
		StockDetailActivity sda = live(StockDetailActivity.class, "stockCode", "sh600000", "stockName", "浦发银行");
		assertEquals("600000", text(sda, R.id.textView_stockcode));
		assertEquals("浦发银行", text(sda, R.id.textview_stockname));
		SlipLineChart line = (SlipLineChart) sda.findViewById(R.id.slipLineChart1);
		View sticks = sda.findViewById(R.id.coloredSlipStickChart);
		// Waits until three things hold: a price is shown, the line chart has data, and the follow
		// button reads as not yet followed.
		waitUntil(() -> !text(sda, R.id.textView_latestprice).equals("--") && field(line, "mLinesData") != null
				&& text(sda, R.id.textView_jiazixuan).equals("加自选"));
		JSONObject[] quote = new JSONObject[1];
		// The server is asked again until its close equals the shown price, because the quote can
		// move between the app's call and the test's. quote[0] keeps the last answer fetched.
		waitUntil(() -> (quote[0] = realquest("sh600000", "wjf_realquote").getJSONArray("data").getJSONObject(0))
				.getString("close").equals(text(sda, R.id.textView_latestprice)));
		JSONObject q = quote[0];
		assertEquals(q.getString("zhangdie"), text(sda, R.id.textView_range));
		assertEquals(q.getString("zhangfu") + "%", text(sda, R.id.textView_range_ratio));
		assertEquals(q.getString("changehand") + "%", text(sda, R.id.textView_turnover_rate));
		assertEquals(q.getJSONArray("pricebuy").getString(0), text(sda, R.id.textView_buyyi_price));
		// Index 4 of pricesell is the fifth ask level, which the sellwu field shows.
		assertEquals(q.getJSONArray("pricesell").getString(4), text(sda, R.id.textView_sellwu_price));
		// A close above 8.52 expects gy_red, below expects gy_green, and equal expects gy_dark.
		int sign = q.getDoubleValue("close") > 8.52 ? R.color.gy_red : q.getDoubleValue("close") < 8.52 ? R.color.gy_green : R.color.gy_dark;
		// color needs a parent view, so the activity's decor view is passed.
		assertEquals(app().getColor(sign), color(sda.getWindow().getDecorView(), R.id.textView_latestprice));

		JSONArray rows = realquest("sh600000", "wjf_klinetype").getJSONArray("kline");
		List<LineEntity<DateValueEntity>> lines = field(line, "mLinesData");
		assertEquals(2, lines.size());
		// The second line's point count must match the stick chart's count and be within 1 of the
		// server's row count; the third argument of this assertEquals is a tolerance.
		int n = lines.get(1).getLineData().size();
		assertEquals(n, ((ListChartData<?>) field(sticks, "mStickData")).size());
		assertEquals(rows.size(), n, 1); // in trading hours a minute may have passed since the app's call
		// A touch at x = 0 selects the first point. The labels then show that server row's field 1
		// as the value and field 3 as the volume.
		touch(line, 0, MotionEvent.ACTION_DOWN);
		assertEquals("数值:", text(sda, R.id.textView_shuzhi_pre));
		assertEquals(String.valueOf(rows.getJSONArray(0).getFloatValue(1)), text(sda, R.id.textView_shuzhi));
		assertEquals(String.valueOf(rows.getJSONArray(0).getLongValue(3)), text(sda, R.id.textView_fenshiliang));

		// The stats dialog shows fixed upper and lower limit figures and the quote's open price.
		click(sda, R.id.imageView_get_detail);
		Dialog stats = ShadowDialog.getLatestDialog();
		assertTrue(stats.isShowing());
		assertEquals("9.37", text(stats.findViewById(android.R.id.content), R.id.textView_zhangting));
		assertEquals("7.67", text(stats.findViewById(android.R.id.content), R.id.textView_dieting));
		assertEquals(q.getString("open"), text(stats.findViewById(android.R.id.content), R.id.textView_kaipan));

		click(sda, R.id.textView_jiazixuan);
		assertEquals(str(R.string.lbl_add_stock_fav_ok), awaitToast());
		assertEquals("删自选", text(sda, R.id.textView_jiazixuan));
		assertEquals("[{\"code\":\"sh600000\"}]", favs());

		// Buying is refused until the account steps are done. After them, selling opens the trade
		// page with a sell URL for the six-digit code.
		click(sda, R.id.textview_mairu);
		assertEquals(str(R.string.account_not_certed), awaitToast());
		account("users/update_cert", "tms/open", "tms/bind");
		click(sda, R.id.textview_maichu);
		// The trade screen is started only after an asynchronous step, so the test waits for it
		// before taking the intent.
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent trade = started(StockTradeActivity.class);
		assertEquals("sell", trade.getStringExtra("trade"));
		assertTrue(trade.getStringExtra("url").endsWith("/m/trades/sell.html?code=600000"));

		click(sda, R.id.imageview_query);
		started(SearchStock.class);
		click(sda, R.id.imageview_back);
		assertTrue(sda.isFinishing());
	}

	/** The K-line page of the detail screen, swiped to. */
	static View klinePage(StockDetailActivity sda) {
		// Moves the pager to page 1 and takes that page's view from the adapter's getItem(1).
		ViewPager pager = (ViewPager) sda.findViewById(R.id.stockviewpager);
		pager.setCurrentItem(1);
		return ((StockDetailActivity.StockDetailPagerAdapter) pager.getAdapter()).getItem(1).getView();
	}

	static int background(View v) {
		// Gives the resource id the background drawable was built from, which tells the plus icon
		// from the minus icon.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void dayKLineShowsCandlesSharesAndOrders() {
		loginNewUser();
		StockDetailActivity sda = live(StockDetailActivity.class, "stockCode", "sz000001", "stockName", "平安银行");
		View k = klinePage(sda);
		MASlipCandleStickChart chart = (MASlipCandleStickChart) k.findViewById(R.id.MASlipCandleChart);
		waitUntil(() -> chart.getLinesData() != null && !text(k, R.id.txt_bwh_43).equals("--"));
		JSONArray rows = post("stocks/kline/day", "stk_code", "sz000001").getJSONArray("z_stocks");
		String[] first = rows.getString(0).split(",");
		// Two reflective steps reach the candle list: the chart's mStickData holder, then its
		// mData list.
		List<IStickEntity> candles = field(field(chart, "mStickData"), "mData");
		assertEquals(rows.size(), candles.size());
		assertEquals(3, chart.getLinesData().size());
		double ma5 = 0;
		// Recomputes MA5 as the mean of the last five closes, each divided by 5 before adding:
		// closes 10, 11, 12, 13, 14 give 12. Fewer than five candles would make the start index
		// negative.
		for (int i = candles.size() - 5; i < candles.size(); i++) {
			ma5 += ((OHLCEntity) candles.get(i)).getClose() / 5;
		}
		List<DateValueEntity> ma5Line = chart.getLinesData().get(0).getLineData();
		// The last point of the first MA line must agree with that mean to within 0.01.
		assertEquals(ma5, ma5Line.get(ma5Line.size() - 1).getValue(), 0.01);
		assertTrue(text(k, R.id.textViewMA5).startsWith("ma5:"));
		String close = text(k, R.id.txt_dm_close);
		// The close is cast to float so that it prints the way the screen prints it.
		assertTrue(close.startsWith("收\t" + (float) ((OHLCEntity) candles.get(candles.size() - 1)).getClose() + " "));
		// A " -" anywhere in the close text expects gy_green, otherwise gy_red.
		int sign = close.contains(" -") ? R.color.gy_green : R.color.gy_red;
		assertEquals(app().getColor(sign), color(k, R.id.txt_dm_close));
		JSONObject bwh = post("stocks/query_bwh", "stk_code", "sz000001");
		assertEquals(bwh.getString("z_open"), text(k, R.id.txt_bwh_11));
		assertEquals(bwh.getString("z_preclose"), text(k, R.id.txt_bwh_21));
		assertEquals("平安银行", text(k, R.id.txt_name));
		assertEquals("000001", text(k, R.id.txt_code));

		touch(chart, 0, MotionEvent.ACTION_DOWN);
		// Server rows are comma-separated. Field 1 is the open and field 4 the close; field 6
		// follows the close after a space.
		assertEquals("开\t" + Float.parseFloat(first[1]), text(k, R.id.txt_dm_open));
		assertEquals("收\t" + Float.parseFloat(first[4]) + " " + first[6], text(k, R.id.txt_dm_close));

		assertEquals(R.drawable.ic_plus_38, background(k.findViewById(R.id.btn_plus)));
		k.findViewById(R.id.btn_plus).performClick();
		assertEquals(str(R.string.lbl_add_stock_fav_ok), awaitToast());
		assertEquals(R.drawable.ic_minus_38, background(k.findViewById(R.id.btn_plus)));
		assertEquals("[{\"code\":\"sz000001\"}]", favs());

		// The share intent names a screenshot file, which must exist and be non-empty.
		k.findViewById(R.id.btn_share).performClick();
		Intent share = started(OpenShareActivity.class);
		assertEquals("bwh", share.getStringExtra("shareType"));
		assertEquals("sz000001", share.getStringExtra("stkCode"));
		assertEquals("平安银行", share.getStringExtra("stkName"));
		assertTrue(new File(share.getStringExtra("filePath")).length() > 0);

		k.findViewById(R.id.txt_xiadan).performClick();
		assertEquals(str(R.string.account_not_certed), awaitToast());
		account("users/update_cert", "tms/open", "tms/bind");
		k.findViewById(R.id.txt_xiadan).performClick();
		// With the account ready, the order button opens a popup. Choosing buy closes it and
		// starts the trade page with a buy URL.
		PopupWindow pop = shadowOf(app()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.layout_buy).performClick();
		assertFalse(pop.isShowing());
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent trade = started(StockTradeActivity.class);
		assertEquals("buy", trade.getStringExtra("trade"));
		assertTrue(trade.getStringExtra("url").endsWith("/m/trades/buy.html?code=000001"));
	}

	@Test
	public void detailPagesComeBackWhenTheSystemRecreatesThem() {
		loginNewUser();
		Intent i = new Intent(app(), StockDetailActivity.class).putExtra("stockCode", "sz000001").putExtra("stockName", "平安银行");
		ActivityController<StockDetailActivity> c = Robolectric.buildActivity(StockDetailActivity.class, i).setup();
		// The first instance is settled before recreate. c.get() then returns the new instance,
		// which must load its data again from the saved state.
		settle();
		mScreens.add(c.recreate());
		StockDetailActivity sda = c.get();
		waitUntil(() -> !text(sda, R.id.textView_latestprice).equals("--"));
		assertEquals("000001", text(sda, R.id.txt_code));
	}

	@Test
	public void webPageTimeoutStopsOnlyTheLoadStillRunning() throws InterruptedException {
		ShowWebviewActivity web = live(ShowWebviewActivity.class, "rssUrl", "https://news.example/a.html", "title", "新闻");
		WebView view = (WebView) web.findViewById(R.id.webview);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// The first page starts and finishes. A link then starts a second load 3 s later, and the
		// check comes 11 s after the first start but only 8 s after the second.
		client.onPageStarted(view, "https://news.example/a.html", null);
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		client.onPageFinished(view, "https://news.example/a.html");
		// These are wall-clock sleeps, so this test takes at least 11 s.
		Thread.sleep(3000);
		client.onPageStarted(view, "https://news.example/b.html", null); // a link on the page
		Thread.sleep(8000); // past the first page's 10 s, not the second's
		later(0);
		assertTrue(((Dialog) field(web, "mProgressDialog")).isShowing());
	}

	/** The texts of the danmakus handed to the stand-in view. */
	static List<String> danmakus(View view) {
		List<String> texts = new ArrayList<String>();
		// Two reflective steps reach the danmaku list that the view was handed.
		List<BaseDanmaku> items = field(field(view, "mDanmakus"), "mItems");
		// Copies the texts while holding the list's monitor, so a thread that locks the same list
		// cannot change it during the loop.
		synchronized (items) {
			for (BaseDanmaku d : items) {
				texts.add(d.text);
			}
		}
		return texts;
	}

	@Test
	public void danmakuLoadsSendsAndIsControlled() {
		loginNewUser();
		// A danmaku is published on the server first, so switching on must load it.
		post("danmakus/publish", "stk_code", "sh600519", "content", "茅台冲");
		StockDetailActivity sda = live(StockDetailActivity.class, "stockCode", "sh600519", "stockName", "贵州茅台");
		View k = klinePage(sda);
		DanmakuSurfaceView dm = (DanmakuSurfaceView) k.findViewById(R.id.danmakuSurfaceView);
		((TextView) k.findViewById(R.id.editTextDanmaku)).setText("涨停了");
		// Sending before the switch is on is refused with a toast.
		k.findViewById(R.id.btn_sendDanmaku).performClick();
		assertEquals(str(R.string.danmanku_not_opend), awaitToast());

		k.findViewById(R.id.btn_switch).performClick();
		assertEquals(View.VISIBLE, dm.getVisibility());
		waitUntil(() -> danmakus(dm).contains("茅台冲"));
		assertTrue(dm.isShown());
		((TextView) k.findViewById(R.id.editTextDanmaku)).setText("");
		k.findViewById(R.id.btn_sendDanmaku).performClick();
		assertNull(toast());
		((TextView) k.findViewById(R.id.editTextDanmaku)).setText("涨停了");
		// A good send shows success, adds the text to the view, clears the field, and is soon
		// listed by the server.
		k.findViewById(R.id.btn_sendDanmaku).performClick();
		assertEquals("发布弹幕成功", awaitToast());
		assertTrue(danmakus(dm).contains("涨停了"));
		assertEquals("", ((TextView) k.findViewById(R.id.editTextDanmaku)).getText().toString());
		waitUntil(() -> post("danmakus/list", "stk_code", "sh600519").getJSONArray("z_comments").contains("涨停了"));

		// Hide and show change only visibility, and pause and resume only the paused state.
		k.findViewById(R.id.buttonHide).performClick();
		assertEquals(View.INVISIBLE, dm.getVisibility());
		k.findViewById(R.id.buttonShow).performClick();
		assertTrue(dm.isShown());
		k.findViewById(R.id.buttonPause).performClick();
		assertTrue(dm.isPaused());
		k.findViewById(R.id.buttonResume).performClick();
		assertFalse(dm.isPaused());

		// Switching off both hides the view and pauses it.
		k.findViewById(R.id.btn_switch).performClick();
		assertEquals(View.INVISIBLE, dm.getVisibility());
		assertTrue(dm.isPaused());
	}

	/** Calls the server answered with success and no data, as the app logs them. */
	static int plainOks() {
		int n = 0;
		// Counts log lines under tag MyAsyncTask whose message is exactly the bare success body.
		// Tests compare counts before and after an action to know that a data-less call has
		// finished.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyAsyncTask")) {
			n += "{\"rtn_code\":\"S00000\",\"rtn_msg\":\"成功\"}".equals(item.msg) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void newsTabOpensArticleSearchAndShare() {
		loginNewUser();
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.rb_main_search);
		later(0);
		ListView list = (ListView) home.findViewById(R.id.listview_hotnews);
		waitUntil(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, home.findViewById(R.id.txt_news_loading).getVisibility());
		String title = text(row(list, 0), android.R.id.text1), line2 = text(row(list, 0), android.R.id.text2);

		// The count is taken before the tap, so exactly one more plain success marks the article
		// call as done.
		int oks = plainOks();
		row(list, 0).performClick();
		waitUntil(() -> plainOks() == oks + 1);
		ShowWebviewActivity web = follow(ShowWebviewActivity.class);
		assertEquals(title, text(web, R.id.txt_web_title));
		String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
		JSONObject item = null;
		// Scans the 30 latest items and keeps the one whose url equals the URL the web view
		// loaded.
		for (Object o : post("rss/latest", "number", "30").getJSONArray("z_rss")) {
			item = url.equals(((JSONObject) o).getString("url")) ? (JSONObject) o : item;
		}
		// The title is matched only by the item title's first three characters; the second line
		// starts with the channel and a tab.
		assertTrue(title.startsWith(item.getString("title").substring(0, 3)));
		assertTrue(line2.startsWith(item.getString("channel") + "\t"));
		click(web, R.id.imageButton_search);
		started(SearchStock.class);
		click(web, R.id.imageshare);
		ShareStockInfoActivity share = follow(ShareStockInfoActivity.class);
		// Each of the first two share buttons must add one plain success. The third finishes the
		// screen and starts the activity named by class name.
		click(share, R.id.open_share_qq);
		waitUntil(() -> plainOks() == oks + 2);
		click(share, R.id.open_share_qqzone);
		waitUntil(() -> plainOks() == oks + 3);
		click(share, R.id.open_share_wx);
		assertTrue(share.isFinishing());
		assertEquals("com.alteto.jiucai.wxapi.WXEntryActivity",
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void candleScreenFromIndexTile() {
		loginNewUser();
		StockCandleActivity sca = live(StockCandleActivity.class, "stockCode", "sz399006");
		MASlipCandleStickChart chart = (MASlipCandleStickChart) sca.findViewById(R.id.MASlipCandleChart);
		waitUntil(() -> text(sca, R.id.title_text).equals("创业板指") && chart.getLinesData() != null);
		assertEquals("399006", text(sca, R.id.stkcode_text));
		JSONArray rows = post("stocks/kline/day", "stk_code", "sz399006").getJSONArray("z_stocks");
		String[] first = rows.getString(0).split(",");
		List<IStickEntity> candles = field(field(chart, "mStickData"), "mData");
		assertEquals(rows.size(), candles.size());
		assertTrue(text(sca, R.id.txt_dm_close).startsWith("收\t" + (float) ((OHLCEntity) candles.get(candles.size() - 1)).getClose() + " "));
		// An index shows "0.0" in this cell.
		assertEquals("0.0", text(sca, R.id.txt_bwh_31));
		touch(chart, 0, MotionEvent.ACTION_DOWN);
		assertEquals("开\t" + Float.parseFloat(first[1]), text(sca, R.id.txt_dm_open));

		click(sca, R.id.btn_plus);
		assertEquals(str(R.string.lbl_add_stock_fav_ok), awaitToast());
		assertEquals(R.drawable.ic_minus_38, background(sca.findViewById(R.id.btn_plus)));
		assertEquals("[{\"code\":\"sz399006\"}]", favs());
		click(sca, R.id.btn_share);
		Intent share = started(OpenShareActivity.class);
		assertEquals("创业板指", share.getStringExtra("stkName"));
		assertTrue(new File(share.getStringExtra("filePath")).length() > 0);

		DanmakuSurfaceView dm = (DanmakuSurfaceView) sca.findViewById(R.id.danmakuSurfaceView);
		click(sca, R.id.btn_switch);
		// On this screen the switch must be turned on before a danmaku can be sent.
		type(sca, R.id.editTextDanmaku, "看好创业板");
		click(sca, R.id.btn_sendDanmaku);
		assertEquals("发布弹幕成功", awaitToast());
		assertTrue(danmakus(dm).contains("看好创业板"));
		click(sca, R.id.buttonHide);
		assertEquals(View.INVISIBLE, dm.getVisibility());
		click(sca, R.id.title_back);
		assertTrue(sca.isFinishing());
	}

	@Test
	public void orderChecksCertifiedOpenedBoundInTurn() {
		loginNewUser();
		StockCandleActivity sca = live(StockCandleActivity.class, "stockCode", "sh601318");
		String[] steps = { "users/update_cert", "tms/open", "tms/bind" };
		int[] refusals = { R.string.account_not_certed, R.string.account_not_opend, R.string.account_not_binded };
		// Each step's refusal comes in turn: uncertified, not opened, not bound. Each step is then
		// done and the profile reloaded before the next try.
		for (int i = 0; i < 3; i++) {
			click(sca, R.id.txt_xiadan);
			assertEquals(str(refusals[i]), awaitToast());
			account(steps[i]);
		}
		click(sca, R.id.txt_xiadan);
		PopupWindow pop = shadowOf(app()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		// Tapping plus while the popup shows closes the popup, and the stock stays unfollowed on
		// the server.
		click(sca, R.id.btn_plus);
		assertFalse(pop.isShowing());
		assertEquals("[]", favs());
		click(sca, R.id.txt_xiadan);
		// The cancel choice opens the trade page with a cancel URL.
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_chedan).performClick();
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent trade = started(StockTradeActivity.class);
		assertEquals("cancel", trade.getStringExtra("trade"));
		assertTrue(trade.getStringExtra("url").endsWith("/m/trades/cancel.html?code=601318"));
	}

	@Test
	public void staleSessionLogsOutToSignin() {
		loginNewUser();
		// The stored token is replaced, so the server refuses the detail screen's first call.
		SessionManager.getInstance(app()).setUserToken("stale");
		StockDetailActivity sda = live(StockDetailActivity.class, "stockCode", "sh600000", "stockName", "浦发银行");
		assertEquals("登录已失效，请重新登录", awaitToast());
		started(SigninActivity.class);
		assertTrue(sda.isFinishing());
		// The refusal must also clear the user id from the session.
		assertNull(SessionManager.getInstance(app()).getUserId());
	}

	@Test
	public void offlineShowsNoticesInsteadOfData() {
		loginNewUser();
		// With no active network info, the app treats itself as offline.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.rb_main_search);
		later(0);
		assertEquals(str(R.string.lbl_bad_networking), text(home, R.id.txt_news_loading));
		assertEquals(View.GONE, home.findViewById(R.id.listview_hotnews).getVisibility());
		// Clears earlier toasts so that awaitToast reports the candle screen's notice.
		ShadowToast.reset();
		StockCandleActivity sca = live(StockCandleActivity.class, "stockCode", "sh600000");
		assertEquals("网络未开启", awaitToast());
		// Offline, the chart gets no lines at all.
		assertNull(((MASlipCandleStickChart) sca.findViewById(R.id.MASlipCandleChart)).getLinesData());
	}

	@Test
	public void unknownCodeShowsServerMessage() {
		loginNewUser();
		StockCandleActivity sca = live(StockCandleActivity.class, "stockCode", "sh999999");
		// The server's own message is toasted, the chart stays empty, and the cell keeps its "--"
		// placeholder.
		assertEquals("股票代码不存在", awaitToast());
		assertNull(((MASlipCandleStickChart) sca.findViewById(R.id.MASlipCandleChart)).getLinesData());
		assertEquals("--", text(sca, R.id.txt_bwh_11));
	}
}
