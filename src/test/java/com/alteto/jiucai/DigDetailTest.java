/*
 * Robolectric tests for DigDetailActivity that run against the server through the DigTest helpers
 * (login, post, upload, dig, open, waitUntil). openOthersDig builds the shared setup: one user
 * uploads an avatar, digs a stock and writes twelve comments, then a second user logs in to view
 * it, so the screen is seen by someone who is not the author. The tests then check views, started
 * intents, toasts, dialogs and the server's state after each action.
 */
package com.alteto.jiucai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** 挖股详情：内容、百宝盒、评论分页、评论与回复、删除自己的评论、自选、分享与行情 */
public class DigDetailTest extends DigTest {
	/**
	 * digger is the first user's expected nickname; digId is the dig being viewed, set either by
	 * openOthersDig or by a test itself.
	 */
	String digger, digId;

	/** 别人挖了贵州茅台并有 12 条评论；再登录一个新用户来看 */
	private DigDetailActivity openOthersDig(String... extras) throws Exception {
		// The expected nickname is built from the login result from index 7 onward. It is later
		// compared with the shown nickname and with the reply prefix.
		digger = "韭菜" + loginNewUser().substring(7);
		// The avatar is uploaded so the detail view has an image to load.
		upload("users/update_avatar", "avatar_file", png());
		digId = dig("sh600519", "茅台有护城河");
		// Twelve comments are more than one page of ten, so the more link has a second page to
		// fetch.
		for (int i = 1; i <= 12; i++) {
			post("comments/create", "commentable_id", digId, "commentable_type", "Dig", "content", "评论" + i, "category", "");
		}
		// The second login makes every existing comment someone else's, so long-pressing them
		// offers no delete.
		loginNewUser();
		// digId comes first and the caller's pairs follow; for example, ("showPl", "1") gives four
		// entries.
		String[] kv = new String[extras.length + 2];
		kv[0] = "digId";
		kv[1] = digId;
		System.arraycopy(extras, 0, kv, 2, extras.length);
		DigDetailActivity a = open(DigDetailActivity.class, kv);
		// The code, the box values and the comments load asynchronously, so the method waits until
		// all three have appeared.
		waitUntil(() -> text(a, R.id.txt_dig_code).length() > 0 && text(a, R.id.txt_bwh_11).length() > 0
				&& ((LinearLayout) a.findViewById(R.id.layout_pl_list)).getChildCount() > 0);
		return a;
	}

	/**
	 * Reads the content of the comment row at index i; row 0 is the newest.
	 */
	private static String plText(DigDetailActivity a, int i) {
		return ((TextView) ((LinearLayout) a.findViewById(R.id.layout_pl_list)).getChildAt(i)
				.findViewById(R.id.txt_pl_item_content)).getText().toString();
	}

	private static int plCount(DigDetailActivity a) {
		return ((LinearLayout) a.findViewById(R.id.layout_pl_list)).getChildCount();
	}

	@Test
	public void detailShowsDigCommentsAndLinks() throws Exception {
		DigDetailActivity a = openOthersDig();
		assertEquals("挖股-贵州茅台", text(a, R.id.title_text));
		assertEquals("600519", text(a, R.id.txt_dig_code));
		assertEquals("贵州茅台", text(a, R.id.txt_dig_name));
		assertEquals(digger, text(a, R.id.txt_pl_nickname));
		assertEquals("茅台有护城河", text(a, R.id.txt_dig_reason));
		assertEquals("12", text(a, R.id.txt_dig_pl));
		// The digger count shown on screen must match the figure the server returns for this dig.
		assertEquals(" 等" + post("digs/get_info", "dig_id", digId).getString("z_digger_count") + "人",
				text(a, R.id.txt_pl_digger_count));
		// This dig has no voice, so the play button is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.image_pl_play).getVisibility());
		JSONObject bwh = post("stocks/query_bwh", "stk_code", "sh600519");
		// The box data loads on its own, so the test polls until the PE TTM field shows the
		// server's value.
		waitUntil(() -> bwh.getString("z_pe_ttm").equals(text(a, R.id.txt_bwh_41)));
		waitUntil(() -> avatarShown((ImageView) a.findViewById(R.id.image_pl_avatar)));

		// 评论一页 10 条，新的在前；"更多"取下一页
		assertEquals(10, plCount(a));
		assertTrue(plText(a, 0).startsWith("评论12"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.txt_pl_more).getVisibility());
		click(a, R.id.txt_pl_more);
		waitUntil(() -> plCount(a) == 12);
		// The trailing spaces and bracket make sure this row is 评论1 itself and not 评论10, 评论11 or
		// 评论12.
		assertTrue(plText(a, 11).startsWith("评论1   ("));
		// Once all 12 comments are shown, the more link turns invisible but keeps its space.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.txt_pl_more).getVisibility());

		click(a, R.id.txt_dig_share);
		assertEquals("sh600519", started(OpenShareActivity.class).getStringExtra("stkCode"));
		click(a, R.id.layout_dig_code_name);
		assertEquals("sh600519", started(StockCandleActivity.class).getStringExtra("stockCode"));
	}

	@Test
	public void commentReplyAndDeleteOwn() throws Exception {
		// The extra showPl=1 opens the comment input as soon as the screen starts.
		DigDetailActivity a = openOthersDig("showPl", "1");
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_pl).getVisibility());
		// Input made only of spaces is rejected with a toast, and no row is added.
		type(a, R.id.txt_content, "   ");
		click(a, R.id.btn_send);
		assertEquals(str(R.string.lbl_empty_comment), awaitToast());
		assertEquals(10, plCount(a));

		type(a, R.id.txt_content, "说得好");
		click(a, R.id.btn_send);
		// After sending, both the row count and the dig's comment total go up by one.
		waitUntil(() -> plCount(a) == 11 && "13".equals(text(a, R.id.txt_dig_pl)));
		assertTrue(plText(a, 0).startsWith("说得好"));
		assertEquals(View.GONE, a.findViewById(R.id.layout_pl).getVisibility());
		assertEquals("", text(a, R.id.txt_content));

		// 点别人的评论开始回复；别人的评论长按无删除
		View others = ((LinearLayout) a.findViewById(R.id.layout_pl_list)).getChildAt(1).findViewById(R.id.txt_pl_item_content);
		others.performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_pl).getVisibility());
		assertEquals("@" + digger + "de评论 ", text(a, R.id.txt_content));
		// The long click is not handled, so no delete is offered for someone else's comment.
		assertFalse(others.performLongClick());

		// 长按自己的评论，确认后删除
		((LinearLayout) a.findViewById(R.id.layout_pl_list)).getChildAt(0).findViewById(R.id.txt_pl_item_content).performLongClick();
		// Robolectric keeps the most recently shown dialog, which here is the delete confirmation.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.lbl_confirm_delete_comment), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> plCount(a) == 10 && "12".equals(text(a, R.id.txt_dig_pl)));
		assertTrue(plText(a, 0).startsWith("评论12"));
		// The server must no longer list the deleted comment.
		assertFalse(post("digs/comment_list", "dig_id", digId).getString("z_comments").contains("说得好"));
	}

	@Test
	public void watchListToggleFollowsTheServer() throws Exception {
		loginNewUser();
		digId = dig("sz000001", "银行稳");
		// The stock is added to the watch list before opening, so the icon starts as minus.
		post("favs/add_stock", "fav_type", "Stock", "code", "sz000001");
		DigDetailActivity a = open(DigDetailActivity.class, "digId", digId);
		waitUntil(() -> text(a, R.id.txt_dig_code).length() > 0);
		TextView mine = (TextView) a.findViewById(R.id.txt_dig_mine);
		// Index 0 of the compound drawables is the left-hand icon.
		assertTrue(sameIcon(mine.getCompoundDrawables()[0], R.drawable.ic_zhibiao_minus));
		// 已在自选：点一下移出
		mine.performClick();
		assertEquals(str(R.string.lbl_delete_stock_fav_ok), awaitToast());
		assertFalse(post("favs/list_stock", "fav_type", "Stock").getString("z_favs").contains("sz000001"));
		assertTrue(sameIcon(mine.getCompoundDrawables()[0], R.drawable.ic_zhibiao_plus));
		mine.performClick();
		assertEquals(str(R.string.lbl_add_stock_fav_ok), awaitToast());
		assertTrue(post("favs/list_stock", "fav_type", "Stock").getString("z_favs").contains("sz000001"));
		assertTrue(sameIcon(mine.getCompoundDrawables()[0], R.drawable.ic_zhibiao_minus));

		// 不存在的挖股：提示服务器的话
		open(DigDetailActivity.class, "digId", "999999");
		assertEquals("挖股记录不存在", awaitToast());
	}

	@Test
	public void voiceBuffersOffTheUiThread() throws Exception {
		loginNewUser();
		digId = upload("digs/create", "voice", voice(), "stk_code", "sh601398").getString("z_dig_id");
		DigDetailActivity a = open(DigDetailActivity.class, "digId", digId);
		waitUntil(() -> text(a, R.id.txt_dig_code).length() > 0);
		String url = post("digs/get_info", "dig_id", digId).getJSONObject("z_digging").getString("voice_url");
		// Registers the voice URL with the media shadow as 1000 ms long with a 300 ms preparation
		// delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 300));
		// 语音在后台缓冲：点播放时界面线程不等，放完按钮恢复
		long t = SystemClock.uptimeMillis();
		click(a, R.id.image_pl_play);
		// The clock has not moved, so the click returned without waiting for buffering.
		assertEquals(t, SystemClock.uptimeMillis());
		assertFalse(a.findViewById(R.id.image_pl_play).isEnabled());
		// 1500 ms covers the 300 ms of preparation and the 1000 ms of playback, so the button is
		// enabled again by the end.
		advance(1500);
		assertTrue(a.findViewById(R.id.image_pl_play).isEnabled());
	}
}
