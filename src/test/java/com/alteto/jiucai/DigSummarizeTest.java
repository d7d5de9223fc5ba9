/*
 * Covers DigSummarizeActivity, which is reached from the "my dig" link on the ranking screen and
 * receives the trading date from digs/rank10 as tradeDate. The tests type a summary and check the
 * remaining-character counter against a limit of 140. They insert a phrase from a dialog and send
 * text, voice or nothing. A successful toast must be followed by the page closing once the clock
 * passes 1500 ms, while a refusal from the server leaves the page open.
 */
package com.alteto.jiucai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.alteto.jiucai.fragment.dig.Rank10DigListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** 挖股总结：从十大排行的"我的挖股"进入，字数、常用语、语音、轻轻飘过 */
public class DigSummarizeTest extends DigTest {

	@Test
	public void summaryFromMyDigsLink() {
		loginNewUser();
		// The user digs first; that dig is what lets the send below succeed.
		dig("sh601398", "工行分红高");
		HomeActivity h = open(HomeActivity.class);
		show(h, Rank10DigListFragment.newInstance(h));
		waitUntil(() -> ((ListView) h.findViewById(R.id.listView1)).getAdapter() != null);
		String tradeDate = post("digs/rank10").getString("z_trade_date");
		click(h, R.id.txt_mydig);
		Intent i = started(DigSummarizeActivity.class);
		assertEquals(tradeDate, i.getStringExtra("tradeDate"));
		// The activity is built from the exact intent the link started, so it receives the same
		// tradeDate.
		DigSummarizeActivity a = org.robolectric.Robolectric.buildActivity(DigSummarizeActivity.class, i).setup().get();
		assertEquals(str(R.string.title_activity_dig_summarize), text(a, R.id.title_text));

		type(a, R.id.txt_summary, "今天挖得不错");
		// The typed text is 6 characters long, so 140 - 6 = 134 remain.
		assertEquals("(共140字, 还可以输入134个字)", text(a, R.id.txt_words));
		click(a, R.id.btn_pl);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String phrase = a.getResources().getStringArray(R.array.dig_comments)[0];
		// Choosing item 0 appends the first dig_comments phrase after a single space.
		shadowOf(d).clickOnItem(0);
		assertEquals("今天挖得不错 " + phrase, text(a, R.id.txt_summary));
		click(a, R.id.btn_send);
		assertEquals(str(R.string.lbl_summary_ok), awaitToast());
		assertFalse(a.isFinishing());
		// The page stays open until the main clock has advanced 1500 ms.
		advance(1500);
		assertTrue(a.isFinishing());
	}

	@Test
	public void counterVoiceAndSkip() throws Exception {
		loginNewUser();
		String date = post("digs/rank10").getString("z_trade_date");
		// The date is fetched before this user has dug, so the first send must be refused.
		DigSummarizeActivity a = open(DigSummarizeActivity.class, "tradeDate", date);
		// 当天没挖过股：服务器拒绝，页面不关
		type(a, R.id.txt_summary, "没挖也想说");
		click(a, R.id.btn_send);
		assertEquals("当天没有挖股，无法总结", awaitToast());
		advance(1500);
		assertFalse(a.isFinishing());

		// 最多 140 字
		type(a, R.id.txt_summary, new String(new char[150]).replace('\0', '涨'));
		// Of 150 typed characters only 140 are kept, and the counter drops to 0.
		assertEquals(140, text(a, R.id.txt_summary).length());
		assertEquals("(共140字, 还可以输入0个字)", text(a, R.id.txt_words));

		// Digging now makes the voice and skip submissions below acceptable to the server.
		dig("sz002594", "新能源");
		// 录音回来即提交
		click(a, R.id.btn_mic);
		Intent rec = started(RecordVoiceActivity.class);
		shadowOf(a).receiveResult(rec, Activity.RESULT_OK,
				new Intent().putExtra("voiceFile", voice().getAbsolutePath()));
		assertEquals(str(R.string.lbl_summary_ok), awaitToast());

		// 轻轻飘过：不写也提交
		DigSummarizeActivity b = open(DigSummarizeActivity.class, "tradeDate", date);
		assertEquals("轻轻飘过", text(b, R.id.txt_nosend));
		// The skip link submits without any text and closes like a normal send.
		click(b, R.id.txt_nosend);
		assertEquals(str(R.string.lbl_summary_ok), awaitToast());
		advance(1500);
		assertTrue(b.isFinishing());
	}
}
