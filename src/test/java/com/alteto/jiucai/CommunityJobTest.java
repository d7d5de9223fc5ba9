/*
 * Robolectric tests for the community tab: the local and all pages, the tweet timeline and its
 * paging, header links, votes, comments, copy and delete menus, large images, tweet detail, admin
 * stick and delete, publishing with photos, sharing and error paths. Tests set up data by
 * switching between server users with user, use and admin and posting directly. They then open
 * home on the zone tab with community(n) and inspect list rows, toasts and started activities.
 */
package com.alteto.jiucai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.fragment.FragmentLocaleCommunity;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.TeslaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** 圈子：两页社区与帖子时间线 */
public class CommunityJobTest extends JobTest {

	/**
	 * Set by community(n); tests call pause().resume() on it to trigger the reload that happens
	 * when the page is shown again.
	 */
	ActivityController<HomeActivity> mHome;

	// ------------------------------------------------------------ helpers

	/** SessionManager把第一个测试的Application存在静态变量里：每个测试重新取 */
	static SessionManager sm() {
		return SessionManager.getInstance(app());
	}

	/** 新用户登录，可选地搬到某区县；返回{id, token, 昵称} */
	static String[] user(String county) {
		loginNewUser();
		return profile(county);
	}

	static String[] profile(String county) {
		// When a county is given, the user is moved with users/update_region and the server's
		// region name is copied into the session. The nickname is always fetched again from
		// get_userinfo, so the returned triple holds what the server shows in timelines.
		if (county != null) {
			JSONObject r = post("users/update_region", "region_id", county);
			sm().updateUserProfiles("regionId", county, "regionName", r.getString("z_region_name"));
		}
		String nick = post("users/get_userinfo").getString("z_nickname");
		sm().updateUserProfiles("nickname", nick);
		return new String[] { sm().getUserId(), sm().getUserToken(), nick };
	}

	/** 切换到u的会话 */
	static void use(String[] u) {
		// Switches the session to a saved triple without a new login, so the posts and screens
		// that follow act as that user.
		sm().setUserId(u[0]);
		sm().setUserToken(u[1]);
		sm().updateUserProfiles("id", u[0], "nickname", u[2]);
	}

	/** 管理员(data.json的admins)登录，首次时注册 */
	static String[] admin() {
		// Tries to log in the fixed admin mobile. On any code other than S00000 it requests a
		// signin captcha and registers. The nickname stays blank until profile(null) fetches it.
		String mobile = "13800000000", pwd = TeslaUtil.encodePwd(PASSWORD);
		JSONObject r = post("users/login", "mobile_no", mobile, "password", pwd);
		if (!"S00000".equals(r.getString("rtn_code"))) {
			post("captchas/send", "sms_type", "signin", "mobile_no", mobile);
			r = post("users/signin", "mobile_no", mobile, "captcha", sms(mobile), "password", pwd);
		}
		sm().setGuidedFlag(true);
		use(new String[] { r.getString("z_user_id"), r.getString("z_token"), "" });
		return profile(null);
	}

	/** 当前用户发帖(准备数据)，返回帖子id */
	static String tweet(String content) {
		return post("tweets/create", "content", content, "stick_flag", "0").getString("z_tweet_id");
	}

	/** 一张w×h的PNG图片文件 */
	static File png(String name, int w, int h) throws Exception {
		// Writes a blank ARGB bitmap of the given size into the cache directory; the widths let
		// later checks tell images apart after decoding.
		File f = new File(app().getCacheDir(), name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** 给帖子加图片(准备数据)，图片宽依次为40、50…像素 */
	static void images(String tweetId, int n) throws Exception {
		// Files go in under the keys image_0, image_1, and so on; n=3 gives widths 40, 50 and 60,
		// which later checks use to see the image order.
		Request req = new Request(app(), "tweet_id", tweetId);
		for (int i = 0; i < n; i++) {
			req.getParams().put(Request.fKey("image_" + i), png("img" + i, 40 + 10 * i, 30));
		}
		HttpUtil.postSync("http://www.stockapp.example/api/v1/tweets/add_images.json", req.getParams());
	}

	/** 打开首页的圈子标签，等本地页载入至少n行(新帖在前) */
	HomeActivity community(int n) {
		// Builds a fresh HomeActivity on each call and keeps its controller in mHome. After the
		// zone click, it waits for the local fragment and its view to exist before counting rows,
		// because list() would fail on a null view.
		mHome = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = mHome.get();
		click(home, R.id.rb_main_zone);
		waitUntil(() -> page(home, 0) != null && page(home, 0).getView() != null);
		waitUntil(() -> list(home, 0).getCount() >= n);
		return home;
	}

	static FragmentLocaleCommunity page(HomeActivity home, int pos) {
		// FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>; position
		// 0 is the local page and 1 the all page.
		return (FragmentLocaleCommunity) home.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager_shequ + ":" + pos);
	}

	static ListView list(HomeActivity home, int pos) {
		return (ListView) page(home, pos).getView().findViewById(R.id.listView);
	}

	/** 把第pos行滚进屏幕并返回它 */
	static View row(ListView lv, int pos) {
		// A ListView only has child views for visible rows. setSelection scrolls pos into view,
		// and after layout the child index is relative to the first visible row: pos 9 with first
		// visible 6 is child 3.
		lv.setSelection(pos);
		waitUntil(() -> !lv.isLayoutRequested());
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	/** 列表各行的帖子内容 */
	static List<String> contents(ListView lv) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			// Reads the adapter's map items rather than views, so it sees every loaded row,
			// including rows scrolled off screen.
			l.add(((java.util.Map<?, ?>) lv.getAdapter().getItem(i)).get("content").toString());
		}
		return l;
	}

	/** 手指从(x0,y0)拖到(x1,y1)再抬起；起止相同即单击 */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		// Ten evenly spaced moves over 100 ms spread the gesture out; from x 470 to x 10, each
		// move steps 46 pixels left.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10,
					y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	// ------------------------------------------------------------ jobs

	/** 本地、所有两页：按标签和滑动切换；本地页只有同区县用户的帖子 */
	@Test
	public void tabsSwitchByLabelAndSwipe() {
		// The first user has no region and the second is moved to 320106, so only the second tweet
		// belongs on the local page, while the all page lists both with the newer one first.
		user(null);
		tweet("别处用户的帖子");
		user("320106");
		tweet("本区县用户的帖子");
		HomeActivity home = community(1);
		assertEquals("1", page(home, 0).getArguments().getString("localflag"));
		assertEquals("0", page(home, 1).getArguments().getString("localflag"));
		assertEquals("本区县用户的帖子", contents(list(home, 0)).get(0));
		waitUntil(() -> list(home, 1).getCount() >= 2);
		List<String> all = contents(list(home, 1));
		assertTrue(all.indexOf("本区县用户的帖子") >= 0 && all.indexOf("本区县用户的帖子") + 1 == all.indexOf("别处用户的帖子"));

		// Each label switches the pager and moves its underline; a drag from the right edge to the
		// left, and back again, switches pages the same way.
		ViewPager vp = (ViewPager) home.findViewById(R.id.viewpager_shequ);
		click(home, R.id.textView_suoyoushequ);
		assertEquals(1, vp.getCurrentItem());
		assertEquals(View.VISIBLE, home.findViewById(R.id.suoyou_line).getVisibility());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.bendi_line).getVisibility());
		click(home, R.id.textView_bendishequ);
		assertEquals(0, vp.getCurrentItem());
		assertEquals(View.VISIBLE, home.findViewById(R.id.bendi_line).getVisibility());

		drag(vp, vp.getWidth() - 10, 50, 10, 50);
		assertEquals(1, vp.getCurrentItem());
		drag(vp, 10, 50, vp.getWidth() - 10, 50);
		assertEquals(0, vp.getCurrentItem());
	}

	/** 时间线：区县、人数帖数，置顶帖在前，图片按序，赞、赞的人和评论 */
	@Test
	public void timelineShowsStickThenTweets() throws Exception {
		// Two users in 440305 make textview_renshu show 2, and three tweets make
		// textview_jinritieshu show 3. The admin sticks the oldest tweet, so row 0 is that one,
		// row 1 is the newest, and row 2 is the tweet with two images, fan's vote and fan's
		// comment.
		String[] fan = user("440305");
		String[] me = user("440305");
		String stuck = tweet("管理员置顶的帖子");
		String pics = tweet("带两张图的帖子");
		images(pics, 2);
		tweet("最新的一条帖子");
		use(fan);
		post("votes/create", "votable_id", pics, "votable_type", "Tweet", "flag", "1", "category", "up");
		post("comments/create", "commentable_id", pics, "commentable_type", "Tweet", "content", "说得好", "category", "");
		admin();
		post("tweets/stick", "tweet_id", stuck, "stick_flag", "1");
		use(me);

		HomeActivity home = community(3);
		View page = page(home, 0).getView();
		assertEquals("广东省 南山区", text(page, R.id.textview_quyu));
		assertEquals("2", text(page, R.id.textview_renshu));
		assertEquals("3", text(page, R.id.textview_jinritieshu));
		ListView lv = list(home, 0);
		View r0 = row(lv, 0);
		assertEquals("管理员置顶的帖子", text(r0, R.id.textView_tweet_detail));
		assertEquals(View.VISIBLE, r0.findViewById(R.id.imageView_zhiding).getVisibility());
		assertEquals("最新的一条帖子", text(row(lv, 1), R.id.textView_tweet_detail));
		View r2 = row(lv, 2);
		assertEquals(View.INVISIBLE, r2.findViewById(R.id.imageView_zhiding).getVisibility());
		assertEquals("1", text(r2, R.id.textView_dianzan_num));
		assertEquals(fan[2], text(r2, R.id.textView_up_list));
		// A tweet with no comments shows a word instead of a zero count; with a single comment
		// only the first comment line is shown.
		assertEquals("评论", text(row(lv, 1), R.id.textView_discuss_num));
		assertEquals("1", text(r2, R.id.textView_discuss_num));
		assertEquals(fan[2] + ":说得好", text(r2, R.id.textView_comment_num1));
		assertEquals(View.GONE, r2.findViewById(R.id.textView_comment_num2).getVisibility());
		// Each thumbnail carries its image URL as its tag, in the order of the semicolon-separated
		// z_images field.
		String[] urls = post("tweets/query_info", "tweet_id", pics).getString("z_images").split(";");
		ViewGroup gallery = (ViewGroup) r2.findViewById(R.id.layout_image_gallery);
		assertEquals(2, gallery.getChildCount());
		assertEquals(urls[0], gallery.getChildAt(0).getTag());
		assertEquals(urls[1], gallery.getChildAt(1).getTag());
	}

	/** 下拉刷新重载第一页；滚到底按more_flag载入下一页；回到页面时只重载第一页 */
	@Test
	public void pullDownReloadsAndScrollLoadsMore() {
		user("310115");
		// Thirteen tweets and a first page of ten: scrolling to row 9 loads the other three, so
		// the count reaches 13 with the oldest last.
		for (int i = 1; i <= 13; i++) {
			tweet("翻页测试帖子" + i);
		}
		HomeActivity home = community(10);
		ListView lv = list(home, 0);
		assertEquals("翻页测试帖子13", contents(lv).get(0));
		row(lv, 9);
		waitUntil(() -> lv.getCount() == 13);
		assertEquals("翻页测试帖子1", contents(lv).get(12));

		tweet("下拉后看到的新帖子");
		row(lv, 0);
		// A downward drag from the top while row 0 is shown reloads only the first page, so the
		// count drops back to 10 with the new tweet first.
		drag(lv, 50, 5, 50, 400);
		waitUntil(() -> lv.getCount() == 10 && contents(lv).get(0).equals("下拉后看到的新帖子"));

		row(lv, 9);
		waitUntil(() -> lv.getCount() == 14);
		row(lv, 0).findViewById(R.id.textView_tweet_detail).performClick();
		started(TweetDetailActivity.class);
		// Pausing and resuming home after the detail visit reloads only the first page, so the 14
		// loaded rows shrink back to 10.
		mHome.pause().resume();
		waitUntil(() -> lv.getCount() != 14);
		assertEquals(10, lv.getCount());
		assertEquals("下拉后看到的新帖子", contents(lv).get(0));
	}

	/** 换区域打开选区县；佣金框显示latest的金额，两个链接打开推荐有奖和奖励规则 */
	@Test
	public void headerOpensRegionAwardAndRule() {
		user("110105");
		tweet("头部测试的帖子");
		HomeActivity home = community(1);
		View page = page(home, 0).getView();
		// The brokerage box fills in asynchronously, so the test waits for the paid line before
		// checking the unpaid one; a new user has 0.00 in both.
		waitUntil(() -> text(page, R.id.txt_brokerage_paid).equals("已付0.00元"));
		assertEquals("未付0.00元", text(page, R.id.txt_brokerage_unpaid));
		page.findViewById(R.id.textview_changequyu).performClick();
		started(SelectCountyActivity.class);
		page.findViewById(R.id.txt_link_award).performClick();
		started(AwardActivity.class);
		page.findViewById(R.id.txt_link_rule).performClick();
		// The rule link reuses AgreementActivity, titled with the award-rule string.
		AgreementActivity rule = follow(AgreementActivity.class);
		assertEquals(str(R.string.title_activity_award_rule), text(rule, R.id.title_text));
	}

	/** 赞一条帖子再取消：计数、图标和赞的人随之刷新 */
	@Test
	public void voteUpAndBack() {
		String[] me = user(null);
		String id = tweet("求点赞的帖子");
		ListView lv = list(community(1), 0);
		// The vote label shows a word at zero and the number otherwise. Its tag holds "1" after
		// this user's vote and "0" after the undo.
		assertEquals("赞", text(row(lv, 0), R.id.textView_dianzan_num));
		row(lv, 0).findViewById(R.id.textView_dianzan_num).performClick();
		waitUntil(() -> text(row(lv, 0), R.id.textView_dianzan_num).equals("1"));
		assertEquals("1", row(lv, 0).findViewById(R.id.textView_dianzan_num).getTag());
		assertEquals(me[2], text(row(lv, 0), R.id.textView_up_list));
		assertEquals(1, post("tweets/query_info", "tweet_id", id).getIntValue("z_up_count"));

		row(lv, 0).findViewById(R.id.textView_dianzan_num).performClick();
		waitUntil(() -> text(row(lv, 0), R.id.textView_dianzan_num).equals("赞"));
		assertEquals("0", row(lv, 0).findViewById(R.id.textView_dianzan_num).getTag());
		// With no votes and no comments left, the whole comment area is GONE.
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.layout_comment).getVisibility());
		assertEquals(0, post("tweets/query_info", "tweet_id", id).getIntValue("z_up_count"));
	}

	/** 在时间线上评论：空评论提示；发出后该行显示最新评论 */
	@Test
	public void commentFromTimeline() {
		String[] me = user(null);
		String id = tweet("等评论的帖子");
		HomeActivity home = community(1);
		ListView lv = list(home, 0);
		View page = page(home, 0).getView();
		row(lv, 0).findViewById(R.id.textView_discuss_num).performClick();
		// Tapping the count opens the page's input bar. An empty send is refused locally; a
		// successful one hides the bar and updates the row's count and first comment.
		assertEquals(View.VISIBLE, page.findViewById(R.id.layout_pl).getVisibility());
		page.findViewById(R.id.button_send_pl).performClick();
		assertEquals(str(R.string.lbl_empty_comment), awaitToast());

		((TextView) page.findViewById(R.id.editText_pl)).setText("第一条评论");
		page.findViewById(R.id.button_send_pl).performClick();
		assertEquals(str(R.string.lbl_create_comment_ok), awaitToast());
		waitUntil(() -> text(row(lv, 0), R.id.textView_discuss_num).equals("1"));
		assertEquals(me[2] + ":第一条评论", text(row(lv, 0), R.id.textView_comment_num1));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.layout_pl).getVisibility());
		assertEquals(1, post("comments/list", "commentable_id", id, "commentable_type", "Tweet").getIntValue("z_count"));
	}

	/** 长按复制别人的帖子；删除自己的评论和自己的帖子 */
	@Test
	public void copyAndDeleteOwnTweetAndComment() {
		user(null);
		String theirs = tweet("别人的帖子");
		user(null);
		post("comments/create", "commentable_id", theirs, "commentable_type", "Tweet", "content", "我的评论", "category", "");
		String mine = tweet("我自己的帖子");
		ListView lv = list(community(2), 0);

		// Row 1 is the other user's tweet, so its long-press menu holds only the copy item. The
		// comment on it belongs to the current user, so that menu has two items, and item 1
		// deletes the comment. On the user's own tweet in row 0, item 1 deletes the tweet.
		row(lv, 1).findViewById(R.id.textView_tweet_detail).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(0);
		assertEquals("文本已复制到粘贴板", awaitToast());
		ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("别人的帖子", cm.getPrimaryClip().getItemAt(0).getText().toString());

		row(lv, 1).findViewById(R.id.textView_comment_num1).performLongClick();
		menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(1);
		assertEquals(str(R.string.lbl_delete_comment_ok), awaitToast());
		waitUntil(() -> row(lv, 1).findViewById(R.id.layout_commentlist).getVisibility() == View.GONE);
		assertEquals("评论", text(row(lv, 1), R.id.textView_discuss_num));

		row(lv, 0).findViewById(R.id.textView_tweet_detail).performLongClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitUntil(() -> contents(lv).get(0).equals("别人的帖子"));
		// The deleted tweet's query now returns E00002, the same code the other delete checks
		// expect.
		assertEquals("E00002", post("tweets/query_info", "tweet_id", mine).getString("rtn_code"));
	}

	/** 点缩略图看大图；单击大图关闭 */
	@Test
	public void tapThumbnailOpensLargeImage() throws Exception {
		user(null);
		String id = tweet("有大图的帖子");
		images(id, 1);
		View thumb = ((ViewGroup) row(list(community(1), 0), 0).findViewById(R.id.layout_image_gallery)).getChildAt(0);
		thumb.performClick();
		LargeImageActivity large = follow(LargeImageActivity.class);
		assertEquals(post("tweets/query_info", "tweet_id", id).getString("z_images"), large.getIntent().getStringExtra("imageUrl"));
		ImageView iv = (ImageView) large.findViewById(R.id.imageView1);
		// the 40px picture replaces the loading placeholder
		waitUntil(() -> iv.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 40);
		// A drag whose start and end points are equal is a tap, which closes the large image.
		drag(iv, 100, 100, 100, 100);
		assertTrue(large.isFinishing());
	}

	/** 等任务完成后FinishHandler延时关闭页面 */
	static void closes(Activity a) {
		// Each poll calls later(100) before checking, so the delayed close can come due between
		// checks.
		waitUntil(() -> {
			later(100);
			return a.isFinishing();
		});
	}

	static ViewGroup comments(Activity a) {
		return (ViewGroup) a.findViewById(R.id.layout_comment_list);
	}

	/** 从"查看全部…"进详情：赞、评论(新的在上)、删自己的评论、作者删帖 */
	@Test
	public void tweetDetailVoteCommentAndDelete() {
		String[] fan = user(null);
		String[] me = user(null);
		String id = tweet("详情页的帖子");
		use(fan);
		// Six comments make the row show the see-all link with 6. Following it opens detail, and
		// the test waits until all six comments are laid out and the settings icon is visible to
		// the author.
		for (int i = 0; i < 6; i++) {
			post("comments/create", "commentable_id", id, "commentable_type", "Tweet", "content", "评论" + i, "category", "");
		}
		use(me);
		View r = row(list(community(1), 0), 0);
		assertEquals("查看全部6条评论...", text(r, R.id.textView_comment_more));
		r.findViewById(R.id.textView_comment_more).performClick();
		TweetDetailActivity d = follow(TweetDetailActivity.class);
		waitUntil(() -> comments(d).getChildCount() == 6 && d.findViewById(R.id.image_settings).isShown());
		assertEquals("详情页的帖子", text(d, R.id.tw_txt_content));
		assertEquals(str(R.string.title_activity_tweet_detail), text(d, R.id.title_text));
		assertEquals(me[2], text(d, R.id.tw_txt_nickname));
		assertEquals("6", text(d, R.id.tw_txt_comment));

		click(d, R.id.tw_txt_up);
		waitUntil(() -> text(d, R.id.tw_txt_up).equals("1"));
		assertEquals(me[2], text(d, R.id.tw_txt_voters));

		click(d, R.id.tw_txt_comment);
		assertEquals(View.VISIBLE, d.findViewById(R.id.layout_pl).getVisibility());
		click(d, R.id.btn_send);
		assertEquals(str(R.string.lbl_empty_comment), awaitToast());
		type(d, R.id.txt_content, "作者的回复");
		click(d, R.id.btn_send);
		waitUntil(() -> text(d, R.id.tw_txt_comment).equals("7"));
		// New comments are inserted at the top, so child 0 is the author's reply. A long press on
		// someone else's comment is not handled. A long press on one's own deletes it and brings
		// the count back to 6.
		View mine = comments(d).getChildAt(0);
		assertEquals(me[2] + ":", text(mine, R.id.txt_pl_item_nickname));
		assertTrue(text(mine, R.id.txt_pl_item_content).startsWith("作者的回复"));
		assertFalse(comments(d).getChildAt(1).findViewById(R.id.txt_pl_item_content).performLongClick());
		assertTrue(mine.findViewById(R.id.txt_pl_item_content).performLongClick());
		waitUntil(() -> text(d, R.id.tw_txt_comment).equals("6"));
		assertEquals(6, comments(d).getChildCount());

		// For the author, the settings menu has one item, delete, and the detail screen then
		// closes itself.
		click(d, R.id.image_settings);
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(0);
		closes(d);
		assertEquals("E00002", post("tweets/query_info", "tweet_id", id).getString("rtn_code"));
	}

	/** 详情还没载入时点赞：按未赞处理，赞上 */
	@Test
	public void upOnDetailBeforeItLoads() {
		String[] me = user(null);
		String id = tweet("还没载入就点赞的帖子");
		Intent i = new Intent(app(), TweetDetailActivity.class).putExtra("tweetId", id);
		// Built with create() alone, so the activity is not started or resumed when up is clicked.
		// The click is still handled as a vote up.
		TweetDetailActivity d = Robolectric.buildActivity(TweetDetailActivity.class, i).create().get();
		click(d, R.id.tw_txt_up);
		waitUntil(() -> text(d, R.id.tw_txt_up).equals("1"));
		assertEquals(me[2], post("tweets/query_info", "tweet_id", id).getString("z_voters"));
	}

	/** 管理员在详情页置顶、取消置顶、删除别人的帖子；普通用户看不到设置 */
	@Test
	public void adminSticksUnsticksAndDeletes() {
		user(null);
		String id = tweet("等管理员处理的帖子");
		user(null);
		// A plain user sees no settings icon even after the content loads and a further second
		// passes. For the admin, the first menu item alternates between stick and cancel-stick,
		// and item 1 deletes someone else's tweet.
		TweetDetailActivity d = open(TweetDetailActivity.class, "tweetId", id);
		waitUntil(() -> text(d, R.id.tw_txt_content).equals("等管理员处理的帖子"));
		later(1000);
		assertEquals(View.GONE, d.findViewById(R.id.image_settings).getVisibility());

		admin();
		TweetDetailActivity a = open(TweetDetailActivity.class, "tweetId", id);
		waitUntil(() -> a.findViewById(R.id.image_settings).isShown());
		String[] labels = { "tweet_menu_stick", "tweet_menu_cancel_stick" };
		String[] toasts = { "帖子置顶成功", "取消置顶成功" };
		for (int i = 0; i < 2; i++) {
			click(a, R.id.image_settings);
			AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(str(a.getResources().getIdentifier(labels[i], "string", a.getPackageName())),
					menu.getListView().getAdapter().getItem(0).toString());
			shadowOf(menu).clickOnItem(0);
			assertEquals(toasts[i], awaitToast());
			// Pass i == 0 is the stick pass: the sticker icon and the server flag are true after
			// it and false after the cancel pass.
			assertEquals(i == 0, a.findViewById(R.id.image_sticker).isShown());
			assertEquals(i == 0, post("tweets/query_info", "tweet_id", id).getBooleanValue("z_stick_flag"));
		}
		click(a, R.id.image_settings);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		closes(a);
		assertEquals("E00002", post("tweets/query_info", "tweet_id", id).getString("rtn_code"));
	}

	/** 在发帖页加一张照片：经TakePhotoActivity从相册选取，结果交回发帖页 */
	static void takePhoto(ActivityController<TweetPublishActivity> c, int w) throws Exception {
		// The publish screen starts TakePhotoActivity, and its pick button asks for
		// ACTION_GET_CONTENT. The test answers with a PNG file URI of width w, then hands
		// TakePhotoActivity's own result back to the publish screen against the original request
		// intent.
		click(c.get(), R.id.btn_photo);
		Intent ask = started(TakePhotoActivity.class);
		ActivityController<TakePhotoActivity> t = Robolectric.buildActivity(TakePhotoActivity.class, ask).setup();
		click(t.get(), R.id.btn_pick);
		Intent pick = shadowOf(t.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(t.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("pick", w, 30))));
		assertTrue(t.get().isFinishing());
		shadowOf(c.get()).receiveResult(ask, shadowOf(t.get()).getResultCode(), shadowOf(t.get()).getResultIntent());
	}

	/** 发帖：字数、最多四张照片(长按去掉一张)、发出后出现在时间线 */
	@Test
	public void publishTweetWithPhotos() throws Exception {
		user(null);
		ActivityController<TweetPublishActivity> c = Robolectric.buildActivity(TweetPublishActivity.class).setup();
		TweetPublishActivity p = c.get();
		assertEquals(str(R.string.title_activity_tweet_publish), text(p, R.id.title_text));
		type(p, R.id.txt_content, "今天大涨，发帖庆祝");
		assertEquals("9/140", text(p, R.id.txt_words));
		for (int i = 0; i < 4; i++) {
			takePhoto(c, 40 + 10 * i);
		}
		ViewGroup images = (ViewGroup) p.findViewById(R.id.layout_images);
		// Four photos plus one other child make five views, and the add-photo area hides at four
		// photos. A long press removes one photo and brings the add area back.
		assertEquals(5, images.getChildCount());
		assertEquals(View.GONE, p.findViewById(R.id.layout_photo).getVisibility());
		assertTrue(images.getChildAt(1).performLongClick());
		assertEquals(4, images.getChildCount());
		assertEquals(View.VISIBLE, p.findViewById(R.id.layout_photo).getVisibility());
		images.getChildAt(0).performClick();
		// Local photos open the large view with a file: URL rather than a server URL.
		assertTrue(started(LargeImageActivity.class).getStringExtra("imageUrl").startsWith("file:"));

		click(p, R.id.btn_publish);
		assertEquals(str(R.string.lbl_thank_tweet), awaitToast());
		closes(p);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

		View r = row(list(community(1), 0), 0);
		assertEquals("今天大涨，发帖庆祝", text(r, R.id.textView_tweet_detail));
		ViewGroup gallery = (ViewGroup) r.findViewById(R.id.layout_image_gallery);
		// The photo removed was child 1, width 50, so three photos reach the server and the
		// gallery widths run 40, 60, 70.
		assertEquals(3, gallery.getChildCount());
		waitUntil(() -> ((ImageView) gallery.getChildAt(2)).getDrawable() instanceof BitmapDrawable);
		assertEquals(40, ((BitmapDrawable) ((ImageView) gallery.getChildAt(0)).getDrawable()).getBitmap().getWidth());
		assertEquals(70, ((BitmapDrawable) ((ImageView) gallery.getChildAt(2)).getDrawable()).getBitmap().getWidth());
	}

	/** 扩散：截图带水印打开分享页；QQ、QQ空间完成后计入扩散；微信、朋友圈交给微信后关闭 */
	@Test
	public void shareTweetToQqAndWeChat() {
		String[] fan = user(null);
		String[] me = user(null);
		String id = tweet("值得扩散的帖子");
		community(1);
		ListView lv = list(mHome.get(), 0);
		row(lv, 0).findViewById(R.id.textView_share_num).performClick();
		// The share button passes the tweet id, a title built from the author's nickname, the
		// content as summary and the path of a decodable screenshot.
		Intent i = started(TweetShareActivity.class);
		assertEquals(id, i.getStringExtra("tweetId"));
		assertEquals(me[2] + "分享了一条韭菜帖子", i.getStringExtra("title"));
		assertEquals("值得扩散的帖子", i.getStringExtra("summary"));
		assertNotNull(BitmapFactory.decodeFile(i.getStringExtra("filePath")));

		TweetShareActivity share = Robolectric.buildActivity(TweetShareActivity.class, i).setup().get();
		// QQ and QQ zone shares each add one to the server's share count under the user currently
		// in session, so the sharers list reads me, then fan.
		click(share, R.id.open_share_qq);
		waitUntil(() -> post("tweets/query_info", "tweet_id", id).getIntValue("z_share_count") == 1);
		use(fan);
		click(share, R.id.open_share_qqzone);
		waitUntil(() -> post("tweets/query_info", "tweet_id", id).getIntValue("z_share_count") == 2);
		assertEquals(me[2] + "," + fan[2], post("tweets/query_info", "tweet_id", id).getString("z_sharers"));
		use(me);
		mHome.pause().resume();
		waitUntil(() -> text(row(lv, 0), R.id.textView_share_num).equals("2"));
		assertEquals(me[2] + "," + fan[2], text(row(lv, 0), R.id.textView_share_list));

		// The WeChat and Moments buttons hand off to WXEntryActivity and finish; main_share_bar
		// only finishes.
		for (int id2 : new int[] { R.id.open_share_wx, R.id.open_share_wxcircle, R.id.main_share_bar }) {
			share = Robolectric.buildActivity(TweetShareActivity.class, i).setup().get();
			click(share, id2);
			assertTrue(share.isFinishing());
			if (id2 != R.id.main_share_bar) {
				started(com.alteto.jiucai.wxapi.WXEntryActivity.class);
			}
		}
	}

	/** 发帖规则：去掉首尾空格后5到140字，计数封顶140；管理员可勾选置顶 */
	@Test
	public void publishRulesAndAdminStick() {
		user(null);
		TweetPublishActivity p = Robolectric.buildActivity(TweetPublishActivity.class).setup().get();
		// Surrounding spaces are trimmed before the length check, so the padded four characters
		// are too short. 141 characters show as 140/140 in the counter but are still rejected on
		// publish.
		type(p, R.id.txt_content, "  四个字儿  ");
		click(p, R.id.btn_publish);
		assertEquals("帖子内容不能够小于5个字符", awaitToast());
		// A char array of 141 zero characters, with each replaced, gives a 141-character string.
		type(p, R.id.txt_content, new String(new char[141]).replace('\0', '涨'));
		assertEquals("140/140", text(p, R.id.txt_words));
		click(p, R.id.btn_publish);
		assertEquals("帖子内容不能够大于140个字符", awaitToast());
		assertEquals(View.GONE, p.findViewById(R.id.checkBox_stick).getVisibility());

		admin();
		TweetPublishActivity q = Robolectric.buildActivity(TweetPublishActivity.class).setup().get();
		waitUntil(() -> q.findViewById(R.id.checkBox_stick).isShown());
		click(q, R.id.checkBox_stick);
		type(q, R.id.txt_content, "管理员的置顶帖");
		click(q, R.id.btn_publish);
		assertEquals(str(R.string.lbl_thank_tweet), awaitToast());
		// The admin's tweet comes first in z_sticks of the all timeline and is then deleted
		// through the API.
		JSONObject stick = post("tweets/timeline", "local_flag", "0", "last_id", "" + Integer.MAX_VALUE)
				.getJSONArray("z_sticks").getJSONObject(0);
		assertEquals("管理员的置顶帖", stick.getString("content"));
		post("tweets/delete", "tweet_id", stick.getString("tweet_id"));
	}

	/** 时间线的规则与错误：赞的人多于5个时缩写；帖子已删时赞与详情都提示；会话失效回到登录 */
	@Test
	public void timelineRulesAndErrors() {
		String[] owner = user("420111");
		String id = tweet("很多人赞的帖子");
		StringBuilder first5 = new StringBuilder();
		// Each of the six voters is a new user. For i=0 the builder adds only the nickname, for
		// i=1..4 a comma and the nickname, and for i=5 nothing, so the label reads five names and
		// then the six-total suffix.
		for (int i = 0; i < 6; i++) {
			String nick = user(null)[2];
			post("votes/create", "votable_id", id, "votable_type", "Tweet", "flag", "1", "category", "up");
			first5.append(i == 0 ? "" : i < 5 ? "," : "").append(i < 5 ? nick : "");
		}
		use(owner);
		HomeActivity home = community(1);
		ListView lv = list(home, 0);
		assertEquals(first5 + "等6人", text(row(lv, 0), R.id.textView_up_list));

		// Once the tweet is deleted on the server, voting shows the deleted toast and leaves the
		// shown count at 6, and opening its detail shows the same toast.
		post("tweets/delete", "tweet_id", id);
		row(lv, 0).findViewById(R.id.textView_dianzan_num).performClick();
		assertEquals("帖子不存在或已删除", awaitToast());
		assertEquals("6", text(row(lv, 0), R.id.textView_dianzan_num));
		open(TweetDetailActivity.class, "tweetId", id);
		assertEquals("帖子不存在或已删除", awaitToast());

		// With a stale token, the next pull-to-refresh shows the expired-session toast, opens
		// sign-in, finishes home and clears the stored user id.
		sm().setUserToken("stale");
		row(lv, 0);
		drag(lv, 50, 5, 50, 400);
		assertEquals("登录已失效，请重新登录", awaitToast());
		started(SigninActivity.class);
		assertTrue(home.isFinishing());
		assertEquals(null, sm().getUserId());
	}
}
