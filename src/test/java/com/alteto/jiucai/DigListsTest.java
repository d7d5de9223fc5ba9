/*
 * Drives the dig list screens inside HomeActivity and checks what they show against answers the
 * test fetches from the server itself. Each test logs in a new user, opens HomeActivity and places
 * a fragment with show(). It then clicks views and reads either the intent of the next started
 * activity or the next toast. The helpers newestDig, mine and toggle query the server directly, so
 * each assertion compares the screen with server state after the action. Fixed values such as the
 * code of row 3 or dig id "3" depend on what the server returns for the hot list.
 */
package com.alteto.jiucai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.fragment.FragmentSearch;
import com.alteto.jiucai.fragment.dig.DigLoadingFragment;
import com.alteto.jiucai.fragment.dig.Hot10DigListFragment;
import com.alteto.jiucai.fragment.dig.HotDigListFragment;
import com.alteto.jiucai.fragment.dig.Rank10DigListFragment;
import com.alteto.jiucai.task.DigFragTask;

import org.junit.Test;

/** 挖股列表：DigFragTask 与挖股测试页、热搜榜、新晋十大、十大排行、加载页 */
public class DigListsTest extends DigTest {

	/**
	 * Asks for a timeline page of size 1 and returns its only dig. The tests treat it as the dig
	 * they just created, which holds only if the timeline lists the newest dig first.
	 */
	private static JSONObject newestDig() {
		return post("digs/timeline", "page_size", "1").getJSONArray("z_digs").getJSONObject(0);
	}

	/**
	 * Searches the z_favs value as text for the code instead of parsing a list. Callers pass the
	 * lowercase code, e.g. "sz000712", even where the row shows "SZ000712".
	 */
	private static boolean mine(String code) {
		return post("favs/list_stock", "fav_type", "Stock").getString("z_favs").contains(code);
	}

	/** 点自选按钮，等提示，返回服务器上是否在自选 */
	private static boolean toggle(View btn, String code) {
		btn.performClick();
		String t = awaitToast();
		// The toast decides which way the click went. The add-ok text means the stock must now be
		// on the server's list and the delete-ok text means it must not be. Any other toast fails
		// the test.
		assertTrue(t.equals(str(R.string.lbl_add_stock_fav_ok)) || t.equals(str(R.string.lbl_delete_stock_fav_ok)));
		assertEquals(t.equals(str(R.string.lbl_add_stock_fav_ok)), mine(code));
		// Queries the server again and returns that answer, so the caller asserts the direction it
		// expected: true after an add, false after a removal.
		return mine(code);
	}

	@Test
	public void digFragTaskShowsServersChoiceAndSearchDigs() throws Exception {
		loginNewUser();
		HomeActivity h = open(HomeActivity.class);
		new DigFragTask(h).execute();
		// The server decides which fragment DigFragTask shows. A z_frag of 3 means the ranking
		// fragment and any other value means the hot-ten fragment. The test asks the same question
		// and waits until the matching type sits in vFrame.
		Class<?> chosen = post("digs/frag").getIntValue("z_frag") == 3 ? Rank10DigListFragment.class : Hot10DigListFragment.class;
		waitUntil(() -> chosen.isInstance(h.getSupportFragmentManager().findFragmentById(R.id.vFrame)));

		show(h, FragmentSearch.newInstance(h));
		click(h, R.id.btn_2viewPager);
		// started() only checks the intent; no DigStockActivity is built, and the fields typed
		// below are looked up in h.
		started(DigStockActivity.class);

		type(h, R.id.editText1, "sz002594");
		type(h, R.id.editText2, "比亚迪要涨");
		click(h, R.id.button2);
		assertEquals("aaaa", awaitToast());
		assertEquals("比亚迪要涨", newestDig().getJSONObject("digging").getString("content"));
		// A second submit for the same stock on the same day must be refused.
		click(h, R.id.button2);
		assertEquals("今天已经挖过这只股票了", awaitToast());

		type(h, R.id.editText1, "sh600000");
		click(h, R.id.button1);
		Intent rec = started(RecordVoiceActivity.class);
		// Hands the activity a RESULT_OK reply carrying a voiceFile path, as the recorder would.
		// The voice dig is then posted, and its voice_url must be an http URL.
		shadowOf(h).receiveResult(rec, Activity.RESULT_OK, new Intent().putExtra("voiceFile", voice().getAbsolutePath()));
		assertEquals(str(R.string.lbl_dig_ok), awaitToast());
		JSONObject voiced = newestDig();
		assertEquals("sh600000", voiced.getString("stk_code"));
		assertTrue(voiced.getJSONObject("digging").getString("voice_url").startsWith("http"));

		// The third field takes the dig_id of the voice dig just read back from the timeline.
		type(h, R.id.editText3, voiced.getString("dig_id"));
		click(h, R.id.button3);
		assertEquals("aaaa", awaitToast());
	}

	@Test
	public void hotDigsRowsLinksAndPull() {
		loginNewUser();
		HomeActivity h = open(HomeActivity.class);
		show(h, HotDigListFragment.newInstance(h));
		LinearLayout rows = (LinearLayout) h.findViewById(R.id.layout_list);
		// The hot list builds its rows as plain children of layout_list, and the test expects
		// exactly ten.
		waitUntil(() -> rows.getChildCount() == 10);
		View r = rows.getChildAt(3);
		assertEquals("SZ000712", ((TextView) r.findViewById(R.id.txt_dig_code)).getText().toString());
		r.performClick();
		assertEquals("3", started(DigDetailActivity.class).getStringExtra("digId"));
		r.findViewById(R.id.btn_pl_in_reason).performClick();
		// The comment button opens the same detail screen, but with showPl "1".
		assertEquals("1", started(DigDetailActivity.class).getStringExtra("showPl"));
		r.findViewById(R.id.txt_dig_share).performClick();
		assertEquals("SZ000712", started(OpenShareActivity.class).getStringExtra("stkCode"));
		TextView mine = (TextView) r.findViewById(R.id.txt_dig_mine);
		// true means the stock was added; the row's left drawable must then switch to the minus
		// icon.
		assertTrue(toggle(mine, "sz000712"));
		assertTrue(sameIcon(mine.getCompoundDrawables()[0], R.drawable.ic_zhibiao_minus));
		click(h, R.id.txt_dig);
		started(DigStockActivity.class);
		click(h, R.id.txt_more_digs);
		started(DigTimelineActivity.class);
		click(h, R.id.new_dig);
		assertEquals("1", started(DigDetailActivity.class).getStringExtra("digId"));

		// 下拉松手：显示"正在刷新"，两秒后收起并给出上次刷新时间，列表重画
		View pull = h.findViewById(R.id.refresh_root);
		// Press at y 50, drag to y 700 and release: a 650-pixel pull, which must end in the
		// refreshing state.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 700, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 700, 0));
		assertEquals(str(R.string.refreshing), text(h, R.id.refresh_hint));
		advance(2000);
		// advance(2000) runs the delayed refresh. Waiting for a different view object at index 3
		// shows that the rows were rebuilt rather than left in place.
		waitUntil(() -> rows.getChildCount() == 10 && rows.getChildAt(3) != r);
		assertTrue(text(h, R.id.refresh_time).matches("上次刷新时间:\\d.*"));
		// 重画的行仍显示已在自选，再点移出
		TextView again = (TextView) rows.getChildAt(3).findViewById(R.id.txt_dig_mine);
		assertTrue(sameIcon(again.getCompoundDrawables()[0], R.drawable.ic_zhibiao_minus));
		// false means the stock was removed, and the icon returns to plus.
		assertFalse(toggle(again, "sz000712"));
		assertTrue(sameIcon(again.getCompoundDrawables()[0], R.drawable.ic_zhibiao_plus));
	}

	@Test
	public void hot10AndRank10ListsAndToggles() {
		loginNewUser();
		// The user digs today first, so the ranking screen later shows txt_mydig as VISIBLE.
		dig("sh600000", "浦发便宜");
		HomeActivity h = open(HomeActivity.class);
		show(h, Hot10DigListFragment.newInstance(h));
		ListView l = (ListView) h.findViewById(R.id.listView1);
		waitUntil(() -> l.getAdapter() != null && l.getChildCount() > 0);
		JSONObject top = post("digs/hot10").getJSONArray("z_digs").getJSONObject(0);
		View r = row(l, 0);
		assertEquals("No.1", ((TextView) r.findViewById(R.id.txt_dig_sequence)).getText().toString());
		assertEquals(top.getString("stk_name"), ((TextView) r.findViewById(R.id.txt_dig_name)).getText().toString());
		// digger_count is shown between the two fixed characters, e.g. a count of 5 must read
		// "等5人".
		assertEquals("等" + top.getString("digger_count") + "人", ((TextView) r.findViewById(R.id.txt_digger_count)).getText().toString());
		l.performItemClick(r, 0, 0);
		assertEquals(top.getString("dig_id"), started(DigDetailActivity.class).getStringExtra("digId"));
		ImageView btn = (ImageView) r.findViewById(R.id.btn_dig_mine);
		assertTrue(toggle(btn, top.getString("stk_code")));
		assertTrue(sameIcon(btn.getDrawable(), R.drawable.ic_zhibiao_minus));
		// A second toggle removes the stock again, so the offline click below starts from a known
		// state.
		assertFalse(toggle(btn, top.getString("stk_code")));
		// 断网时请求失败，按钮仍可再点
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network the app refuses the request with a toast, and the button must
		// stay enabled for another try.
		shadowOf(cm).setActiveNetworkInfo(null);
		btn.performClick();
		assertEquals("网络未开启", awaitToast());
		assertTrue(btn.isEnabled());
		// The saved NetworkInfo is put back so that the ranking requests below reach the server.
		shadowOf(cm).setActiveNetworkInfo(net);

		show(h, Rank10DigListFragment.newInstance(h));
		ListView k = (ListView) h.findViewById(R.id.listView1);
		waitUntil(() -> k.getAdapter() != null && k.getChildCount() > 0);
		JSONObject rank = post("digs/rank10");
		JSONObject first = rank.getJSONArray("z_digs").getJSONObject(0);
		// Each z_ranks count is shown after its label and one space, e.g. up = 4 must read "涨 4".
		assertEquals("涨 " + rank.getJSONObject("z_ranks").getIntValue("up"), text(h, R.id.txt_dig_up));
		assertEquals("跌 " + rank.getJSONObject("z_ranks").getIntValue("down"), text(h, R.id.txt_dig_down));
		assertEquals("平 " + rank.getJSONObject("z_ranks").getIntValue("ping"), text(h, R.id.txt_dig_ping));
		View q = row(k, 0);
		// The row shows ratio as it comes from the server with "%" appended.
		assertEquals(first.getString("ratio") + "%", ((TextView) q.findViewById(R.id.txt_dig_ratio)).getText().toString());
		q.findViewById(R.id.layout_dig_code_name).performClick();
		assertEquals(first.getString("dig_id"), started(DigDetailActivity.class).getStringExtra("digId"));
		assertTrue(toggle(q.findViewById(R.id.btn_dig_mine), first.getString("stk_code")));
		assertEquals(View.VISIBLE, h.findViewById(R.id.txt_mydig).getVisibility());

		// 今天没挖过股的用户看不到"我的挖股"
		loginNewUser();
		// Hot10 is shown before Rank10 again so that Rank10 is placed anew under the new user's
		// session. That user has not dug today, so txt_mydig must become GONE.
		show(h, Hot10DigListFragment.newInstance(h));
		show(h, Rank10DigListFragment.newInstance(h));
		waitUntil(() -> h.findViewById(R.id.txt_mydig).getVisibility() == View.GONE);
	}

	@Test
	public void digLoadingTellsWhenOffline() {
		// No login is needed, because the loading text depends only on the network state.
		HomeActivity h = open(HomeActivity.class);
		show(h, DigLoadingFragment.newInstance(h));
		assertEquals(str(R.string.lbl_loading_digs), text(h, R.id.textView1));
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		show(h, Hot10DigListFragment.newInstance(h));
		// The loading fragment is shown again after the network is removed, so that its text is
		// set while offline.
		show(h, DigLoadingFragment.newInstance(h));
		assertEquals(str(R.string.lbl_bad_networking), text(h, R.id.textView1));
	}
}
