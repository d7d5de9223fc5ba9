/*
 * Robolectric tests of the share panel and the voice recorder. The share tests reach the panel
 * from the K-line screen, or open it directly with a share type and an image path. They then read
 * the server's share count through shares. The recorder tests press RecordVoiceActivity's single
 * start button three times, to record, stop and play, using Robolectric's media recorder and
 * player shadows. The recorded file's path is then passed back to the screen that asked for it.
 */
package com.alteto.jiucai;

import static com.alteto.jiucai.MineJobTest.later;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.wxapi.WXEntryActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/** The share panel and the voice recorder. */
public class ShareVoiceJobTest extends JobTest {

	/** How often the stock was shared, as the hot digs list tells. */
	private static int shares(String code) {
		// Scans the hot digs list for the stock's row and returns -1 when the stock is not listed.
		for (Object o : post("digs/hot10").getJSONArray("z_digs")) {
			if (code.equals(((JSONObject) o).getString("stk_code"))) {
				return ((JSONObject) o).getIntValue("share_count");
			}
		}
		return -1;
	}

	@Test
	public void shareStockFromTheKLine() {
		loginNewUser();
		// Creating a dig gives the stock activity so that it can show up in the hot list that
		// shares reads.
		post("digs/create", "stk_code", "sh600000", "content", "看好");
		int before = shares("sh600000");
		StockCandleActivity k = open(StockCandleActivity.class, "stockCode", "sh600000");
		waitUntil(() -> text(k, R.id.txt_name).equals("浦发银行"));
		click(k, R.id.btn_share);
		// The share button starts the panel with type "bwh" and a non-empty image file; the test
		// builds that activity from the same intent.
		Intent i = started(OpenShareActivity.class);
		assertEquals("bwh", i.getStringExtra("shareType"));
		assertTrue(new File(i.getStringExtra("filePath")).length() > 0);
		OpenShareActivity p = Robolectric.buildActivity(OpenShareActivity.class, i).setup().get();

		// The first two share targets each add one to the server count; the third closes the panel
		// and leads to WXEntryActivity, which shows the success toast.
		click(p, R.id.open_share_qq);
		waitUntil(() -> shares("sh600000") == before + 1);
		click(p, R.id.open_share_qqzone);
		waitUntil(() -> shares("sh600000") == before + 2);
		click(p, R.id.open_share_wx);
		assertTrue(p.isFinishing());
		follow(WXEntryActivity.class);
		assertEquals("分享成功", awaitToast());
	}

	@Test
	public void shareIncomeToMomentsOrTapOutside() throws Exception {
		loginNewUser();
		File img = File.createTempFile("income", ".png");
		// A 20 by 20 image written as PNG gives the panel a real, non-empty file.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 20, 1), "png", img);
		OpenShareActivity p = open(OpenShareActivity.class, "shareType", "income", "filePath", img.getPath());
		click(p, R.id.open_share_wxcircle);
		assertTrue(p.isFinishing());
		started(WXEntryActivity.class);

		OpenShareActivity q = open(OpenShareActivity.class, "shareType", "income", "filePath", img.getPath());
		// Tapping the bar outside the targets closes the panel without starting anything.
		click(q, R.id.main_share_bar);
		assertTrue(q.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void recordVoiceNote() {
		loginNewUser();
		DigSummarizeActivity d = open(DigSummarizeActivity.class, "tradeDate", "20240102");
		click(d, R.id.btn_mic);
		Intent i = started(RecordVoiceActivity.class);
		RecordVoiceActivity r = Robolectric.buildActivity(RecordVoiceActivity.class, i).setup().get();
		// The recorder writes to this fixed file on external storage.
		String file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/digging.3gp";
		assertEquals(str(R.string.lbl_click_recording), text(r, R.id.txt_message));

		click(r, R.id.btn_start);
		ShadowMediaRecorder rec = shadowOf(r.mRecorder);
		assertEquals(file, rec.getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
		// After two later(1000) calls the message reads two seconds of recording.
		later(1000);
		later(1000);
		assertEquals("录音中: 2 秒", text(r, R.id.txt_message));

		// A second press stops and releases the recorder, keeps the elapsed time and shows the
		// send button.
		click(r, R.id.btn_start);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		assertEquals("已录音: 2 秒", text(r, R.id.txt_message));
		assertEquals(View.VISIBLE, r.findViewById(R.id.btn_send).getVisibility());

		// Registers a 1500 ms duration for the file with the player shadow so playback can run;
		// later(2000) outlasts it, after which the player is dropped and send is enabled again.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1500, 0));
		click(r, R.id.btn_start);
		assertEquals(str(R.string.lbl_playing), text(r, R.id.txt_message));
		assertTrue(r.mPlayer.isPlaying());
		assertFalse(r.findViewById(R.id.btn_send).isEnabled());
		later(2000);
		assertNull(r.mPlayer);
		assertTrue(r.findViewById(R.id.btn_send).isEnabled());

		click(r, R.id.btn_send);
		assertTrue(r.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		// Feeds the recorder's OK result back to the summary screen, which keeps the file path.
		shadowOf(d).receiveResult(i, Activity.RESULT_OK, shadowOf(r).getResultIntent());
		assertEquals(file, d.mVoiceFile);
	}

	@Test
	public void cancelOrTapOutsideClosesTheRecorder() {
		loginNewUser();
		RecordVoiceActivity r = open(RecordVoiceActivity.class);
		// Records and stops before cancelling, so cancel is checked with a recording made.
		click(r, R.id.btn_start);
		click(r, R.id.btn_start);
		click(r, R.id.btn_cancel);
		assertTrue(r.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(r).getResultCode());
		RecordVoiceActivity s = open(RecordVoiceActivity.class);
		click(s, R.id.layout_record);
		assertTrue(s.isFinishing());
	}
}
