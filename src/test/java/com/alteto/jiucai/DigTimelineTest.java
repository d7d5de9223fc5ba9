/*
 * Checks DigTimelineActivity, covering paging, pull refresh, row contents, links and voice
 * playback. The first test creates six digs as one user and six more as a second user with an
 * uploaded avatar. It then pages through the whole timeline and checks that the ids stay strictly
 * descending, which shows paging never repeats or reorders rows. The second test registers two
 * voice URLs with ShadowMediaPlayer and checks that only one voice can play at a time and that
 * leaving the page frees the playing row.
 */
package com.alteto.jiucai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** 所有挖股：加载、翻页、刷新、行内容、跳转与语音 */
public class DigTimelineTest extends DigTest {
	/**
	 * The six codes are dug once by each of two users, so one run adds twelve digs.
	 */
	static final String[] CODES = { "sh600000", "sz000001", "sh601318", "sz300750", "sh600519", "sz000858" };

	@SuppressWarnings("unchecked")
	private static int digId(ListView l, int pos) {
		// Adapter items are string maps, and their digId value is compared as a number.
		return Integer.parseInt(((Map<String, String>) l.getAdapter().getItem(pos)).get("digId"));
	}

	/** 每行的 dig_id 严格递减：没有重复的行 */
	private static void assertDescending(ListView l) {
		for (int i = 1; i < l.getAdapter().getCount(); i++) {
			// A strict comparison also catches a row repeated where two pages join.
			assertTrue(digId(l, i) < digId(l, i - 1));
		}
	}

	private static void loadMore(ListView l) {
		int n = l.getAdapter().getCount();
		// Selecting the last row is what makes the list load the next page. Waiting for the count
		// to grow needs a further page, or waitUntil times out.
		l.setSelection(n - 1);
		waitUntil(() -> l.getAdapter().getCount() > n);
	}

	@Test
	public void timelineShowsDigsPagesAndLinks() throws Exception {
		loginNewUser();
		String first = null;
		for (String c : CODES) {
			String id = dig(c, "看好" + c);
			// first keeps the id of the first user's first dig, the oldest of the twelve.
			first = first == null ? id : first;
		}
		String mobile = loginNewUser();
		upload("users/update_avatar", "avatar_file", png());
		for (String c : CODES) {
			dig(c, "再挖" + c);
		}
		DigTimelineActivity a = open(DigTimelineActivity.class);
		ListView list = (ListView) a.findViewById(R.id.zrcListView1);
		waitUntil(() -> list.getAdapter().getCount() == 10);
		assertEquals(View.GONE, a.findViewById(R.id.layout_no_digs).getVisibility());
		View r = row(list, 0);
		// The nickname is the fixed prefix plus the last four digits of the 11-digit mobile, e.g.
		// 15800012345 gives "韭菜2345".
		assertEquals("韭菜" + mobile.substring(7), ((TextView) r.findViewById(R.id.txt_dig_nickname)).getText().toString());
		assertEquals("再挖sz000858", ((TextView) r.findViewById(R.id.txt_dig_reason)).getText().toString());
		assertEquals("000858", ((TextView) r.findViewById(R.id.txt_dig_code)).getText().toString());
		assertEquals("五粮液", ((TextView) r.findViewById(R.id.txt_dig_name)).getText().toString());
		assertFalse(((TextView) r.findViewById(R.id.txt_dig_time)).getText().toString().isEmpty());
		// The row's first price cell must equal z_open from the stock quote query.
		assertEquals(post("stocks/query_bwh", "stk_code", "sz000858").getString("z_open"),
				((TextView) r.findViewById(R.id.txt_bwh_11)).getText().toString());
		// A dig without a voice must hide the play button.
		assertEquals(View.GONE, r.findViewById(R.id.image_dig_play).getVisibility());
		waitUntil(() -> avatarShown((ImageView) row(list, 0).findViewById(R.id.image_avatar)));

		// 到底加载下一页，续在最后一行之后
		loadMore(list);
		assertDescending(list);
		assertTrue(list.getAdapter().getCount() >= 12);
		// The second user's six digs fill rows 0–5 and the first user's six fill rows 6–11.
		// Position 11 is therefore the first dig created.
		assertEquals(first, String.valueOf(digId(list, 11)));
		// 下拉刷新回到第一页，再到底仍接着刷新后的最后一行
		list.setSelection(0);
		((zrc.widget.ZrcListView) list).refresh();
		// A refresh replaces the list with the first page of 10 rows.
		waitUntil(() -> list.getAdapter().getCount() == 10);
		// 翻到 more_flag 为 0 的最后一页，再到底不再加载
		int total = post("digs/timeline", "page_size", "1000").getJSONArray("z_digs").size();
		while (list.getAdapter().getCount() < total) {
			loadMore(list);
		}
		assertDescending(list);
		// Reaching the end again and letting 1000 ms pass must not grow the list.
		list.setSelection(total - 1);
		advance(1000);
		assertEquals(total, list.getAdapter().getCount());

		list.setSelection(0);
		waitUntil(() -> list.getFirstVisiblePosition() == 0);
		// The name and code area opens the candle chart for the code, while a click on the rest of
		// the row opens the dig detail.
		row(list, 0).findViewById(R.id.layout_dig_name_code).performClick();
		assertEquals("sz000858", started(StockCandleActivity.class).getStringExtra("stockCode"));
		row(list, 0).performClick();
		assertEquals(String.valueOf(digId(list, 0)), started(DigDetailActivity.class).getStringExtra("digId"));
		click(a, R.id.image_dig);
		started(DigStockActivity.class);
	}

	@Test
	public void onlyOneVoicePlaysAtATime() throws Exception {
		loginNewUser();
		// Two voice digs without text, so rows 0 and 1 both have a play button.
		upload("digs/create", "voice", voice(), "stk_code", "sh601398");
		upload("digs/create", "voice", voice(), "stk_code", "sz002594");
		ActivityController<DigTimelineActivity> c = Robolectric.buildActivity(DigTimelineActivity.class).setup();
		DigTimelineActivity a = c.get();
		ListView list = (ListView) a.findViewById(R.id.zrcListView1);
		waitUntil(() -> list.getAdapter().getCount() > 1 && list.getChildCount() > 1);
		ImageView play0 = (ImageView) row(list, 0).findViewById(R.id.image_dig_play);
		ImageView play1 = (ImageView) row(list, 1).findViewById(R.id.image_dig_play);
		for (int i = 0; i < 2; i++) {
			@SuppressWarnings("unchecked")
			String url = ((Map<String, String>) list.getAdapter().getItem(i)).get("voiceUrl");
			assertTrue(url.startsWith("http"));
			// Each voice is given a 1000 ms duration and a 300 ms preparation delay, so a playback
			// is done 1300 ms after the click, within the 1500 ms advance below.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 300));
		}
		assertEquals(View.VISIBLE, play0.getVisibility());
		// 语音在后台缓冲：点播放时界面线程不等
		long t = SystemClock.uptimeMillis();
		play0.performClick();
		// The click must not move the main clock, so buffering does not hold up the UI thread.
		assertEquals(t, SystemClock.uptimeMillis());
		assertFalse(play0.isEnabled());
		// While playing, the button is disabled and shows the blue icon.
		assertTrue(sameIcon(play0.getDrawable(), R.drawable.ic_playing_blue));
		play1.performClick();
		// A second voice is refused with a toast, and its button stays enabled.
		assertEquals(str(R.string.lbl_multple_play_not_allowed), awaitToast());
		assertTrue(play1.isEnabled());
		advance(1500);
		// After 1500 ms the first playback is over, and its button is enabled again with the grey
		// icon.
		assertTrue(play0.isEnabled());
		assertTrue(sameIcon(play0.getDrawable(), R.drawable.ic_playing_grey));
		play1.performClick();
		assertFalse(play1.isEnabled());
		// 播放中离开页面：该行按钮恢复可点
		c.pause();
		// Pausing the activity mid-playback must enable the playing row's button again and return
		// its icon to grey.
		assertTrue(play1.isEnabled());
		assertTrue(sameIcon(play1.getDrawable(), R.drawable.ic_playing_grey));
	}
}
