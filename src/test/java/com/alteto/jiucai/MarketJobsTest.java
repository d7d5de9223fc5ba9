package com.alteto.jiucai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.dao.StockDao;
import com.alteto.jiucai.fragment.FragmentTweet;
import com.alteto.jiucai.fragment.tweet.StockQueryFragment;
import com.alteto.jiucai.services.StockService;
import com.alteto.jiucai.session.SessionManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 6: the market jobs, run as a user runs them. */
public class MarketJobsTest extends JobTest {

	/** The session is a process-wide singleton: each test starts it afresh on its own application. */
	@Before
	public void freshSession() throws Exception {
		for (String f : new String[] { "instance", "mCtx" }) {
			Field field = SessionManager.class.getDeclaredField(f);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Lets the main looper's clock run on, for the app's delayed posts. */
	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A row of a list as the list lays it out. */
	static View row(ListView list, int i) {
		shadowOf(list).populateItems();
		return list.getChildAt(i);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static int color(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getCurrentTextColor();
	}

	/** A field of a stand-in view, which keeps what the app handed it. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	static String favs() {
		return post("favs/list_stock", "fav_type", "Stock").getJSONArray("z_favs").toString();
	}

	@Test
	public void discoverTabShowsIndexesAndWatchList() {
		loginNewUser();
		post("favs/add_stock", "fav_type", "Stock", "code", "sh600000");
		HomeActivity home = open(HomeActivity.class);
		click(home, R.id.rb_main_tweet);
		later(100);
		View sh = home.findViewById(R.id.stockIndexView_sh);
		waitUntil(() -> text(sh, R.id.txt_number).length() > 0);
		JSONObject hq = post("stocks/query_hq3").getJSONObject("z_sh");
		assertEquals(hq.getString("name"), text(sh, R.id.txt_name));
		assertEquals(hq.getString("price"), text(sh, R.id.txt_number));
		assertEquals(hq.getString("ratio"), text(sh, R.id.txt_ratio));
		int sign = hq.getString("delta").startsWith("-") ? R.color.gy_green : R.color.gy_red;
		assertEquals(app().getColor(sign), color(sh, R.id.txt_number));
		sh.performClick();
		assertEquals("sh000001", started(StockCandleActivity.class).getStringExtra("stockCode"));

		ListView list = (ListView) home.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter() != null && list.getCount() == 1);
		assertEquals(View.GONE, home.findViewById(R.id.layout_plus).getVisibility());
		assertEquals("浦发银行", text(row(list, 0), R.id.txt_name));
		assertEquals("600000", text(row(list, 0), R.id.txt_code));
		shadowOf(list).performItemClick(0);
		assertEquals("sh600000", started(StockDetailActivity.class).getStringExtra("stockCode"));

		row(list, 0).performLongClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(str(R.string.lbl_delete_stock_fav_ok), awaitToast());
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_plus).getVisibility());
		assertEquals("[]", favs());

		click(home, R.id.btn_query);
		later(0);
		assertTrue(frag(home) instanceof StockQueryFragment);
		click(home, R.id.btn_close);
		later(0);
		assertTrue(frag(home) instanceof FragmentTweet);
	}

	static Fragment frag(HomeActivity home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.vFrame);
	}

	/** Runs the services the app started, as Android would: StockService fills the stock table. */
	static void runServices() {
		Intent service;
		while ((service = shadowOf(app()).getNextStartedService()) != null) {
			if (StockService.REFRESH_STOCK_LIST.equals(service.getAction())) {
				Robolectric.buildService(StockService.class, service).create().startCommand(0, 1);
			}
		}
		waitUntil(() -> !StockDao.getStockList(app(), new ArrayList<String>(), "sh").isEmpty());
	}

	@Test
	public void stockSearchFindsAddsOpensAndKeepsHistory() {
		loginNewUser();
		runServices();
		ActivityController<SearchStock> c = Robolectric.buildActivity(SearchStock.class).setup();
		SearchStock search = c.get();
		ListView list = (ListView) search.findViewById(R.id.listView1);
		later(0);
		for (String key : new String[] { "PFYH", "600000", "浦发" }) {
			type(search, R.id.txt_stock, key);
			assertEquals(1, list.getCount());
			assertEquals("浦发银行", text(row(list, 0), R.id.textView1));
			assertEquals("600000   PFYH", text(row(list, 0), R.id.textView_averageprice));
		}
		type(search, R.id.txt_stock, "银行");
		assertEquals(3, list.getCount());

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

		click(search, R.id.btn_close);
		assertTrue(search.isFinishing());
	}
}
