/*
 * Shows one tweet, picked by the "tweetId" intent extra. It lists the tweet's text, images,
 * counts, voters, sharers and comments, and lets the user comment, vote, share a screenshot, and,
 * as owner or admin, stick or delete the tweet. Each resume runs GetTweetInfoTask in full mode.
 * That task fills the detail, then starts GetTweetPlListTask for the comments and QueryRoleTask
 * for admin rights. After a vote, a new comment or a comment deletion, the task runs again in
 * count-only mode, which reruns only renderVoterSharer. The fields mTweetId, mStick, mIsOwner and
 * mIsAdmin link the tasks to the settings menu.
 */
package com.alteto.jiucai;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.handler.FinishHandler;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.task.CreateCommentTask;
import com.alteto.jiucai.task.DeleteCommentTask;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.task.QueryRoleTask;
import com.alteto.jiucai.task.VoteTask;
import com.alteto.jiucai.util.BitmapUtil;
import com.alteto.jiucai.util.FileUtil;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.ImmUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.widget.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class TweetDetailActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {

	@ViewInject(id = R.id.image_sticker)
	ImageView imageSticker;

	@ViewInject(id = R.id.tw_image_awatar)
	ImageView imageAvatar;

	@ViewInject(id = R.id.tw_txt_nickname)
	TextView txtNickname;
	
	@ViewInject(id = R.id.tw_txt_content)
	TextView txtTweetContent;
	
	@ViewInject(id = R.id.tw_txt_time)
	TextView txtTime;

	@ViewInject(id = R.id.tw_txt_comment)
	TextView txtCommentCount;

	@ViewInject(id = R.id.tw_txt_up)
	TextView txtUpCount;

	@ViewInject(id = R.id.tw_txt_share)
	TextView txtShareCount;

	@ViewInject(id = R.id.tw_txt_voters)
	TextView txtVoters;

	@ViewInject(id = R.id.tw_txt_sharers)
	TextView txtSharers;

	@ViewInject(id = R.id.layout_vote_share_comment)
	LinearLayout layoutVSC;

	@ViewInject(id = R.id.layout_voters)
	LinearLayout layoutVoters;

	@ViewInject(id = R.id.layout_sharers)
	LinearLayout layoutSharers;

	@ViewInject(id = R.id.layout_comments)
	LinearLayout layoutComments;

	@ViewInject(id = R.id.layout_pl)
	LinearLayout layoutPl;

	@ViewInject(id = R.id.layout_tweet)
	LinearLayout layoutTweet;
	
	@ViewInject(id = R.id.layout_image_gallery)
	LinearLayout layoutImageGallery;

	@ViewInject(id = R.id.layout_comment_list)
	LinearLayout layoutCommentList;

	@ViewInject(id = R.id.txt_content)
	TextView txtContent;
	
    @ViewInject(click = "onClick", id = R.id.btn_send)
    Button btnSend;
    
    @ViewInject(click = "onClick", id = R.id.title_back)
    Button titleBack;
    
    @ViewInject(click = "onClick", id = R.id.image_settings)
    ImageView imageSettings;

    /**
     * Mirrors the server's stick_flag. renderVoterSharer sets it, and TweetStickTask flips it
     * after a successful request. showMenu reads it to choose between the stick and unstick
     * labels.
     */
    Boolean mStick = false;
	
	LayoutInflater mInflater;

	/**
	 * Read once in onCreate, then sent as the tweet id or commentable id by each network task in
	 * this class.
	 */
	String mTweetId;
	
	/**
	 * Both stay false until the first full info reply. Until then the settings icon stays hidden.
	 */
	Boolean mIsOwner = false, mIsAdmin = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tweet_detail);

		mTweetId = getIntent().getStringExtra("tweetId");

		// The comment block and settings icon stay hidden until the info reply shows there are
		// comments or that the user has rights.
		layoutComments.setVisibility(View.GONE);
		imageSettings.setVisibility(View.GONE);
		
		this.txtContent.clearFocus();
		mInflater = getLayoutInflater();

		// The three count views act as buttons, and onClick dispatches on their ids. The injected
		// views get their click handler from the @ViewInject click attribute instead.
		this.txtUpCount.setOnClickListener(this);
		this.txtShareCount.setOnClickListener(this);
		this.txtCommentCount.setOnClickListener(this);
		
		// Hidden comment input panel; tapping the comment count opens it.
		layoutPl.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View btn) {
		switch (btn.getId()) {
		case R.id.btn_send:
			String content = this.txtContent.getText().toString().trim();
			// Input is trimmed first, so whitespace-only text counts as empty: a toast is shown
			// and no request is made.
			if(TextUtils.isEmpty(content)) {
				ToastUtil.show(this, R.string.lbl_empty_comment);
				break;
			}
			// On success the returned comment goes in at index 0, so the newest comment is on top.
			// A count-only refresh then updates the comment count without reloading the list.
			new CreateCommentTask(this, mTweetId, "Tweet", content, "") {
				@Override
				protected void childAfterSuccess(Response resp) {
					txtContent.setText("");
					layoutPl.setVisibility(View.GONE);
					layoutCommentList.addView(
							renderPlItem(resp.getDataString("uid"),
									resp.getDataString("id"),
									resp.getDataString("nickname"),
									resp.getDataString("content"), 
									resp.getDataString("time")), 0);
					new GetTweetInfoTask(mContext, false, true).execute();
				}
			}.execute();
			// Runs right after the task starts, not after it finishes, so the keyboard closes even
			// if posting fails.
			ImmUtil.hideSoftInput(this);
			break;
		case R.id.title_back:
			this.finish();
			break;
		case R.id.image_settings:
			showMenu();
			break;
		case R.id.tw_txt_up:
			// The tag holds the current up_flag ("1" or "0") written by renderVoterSharer, and the
			// request asks for the opposite. The tag is null until the first info response
			// arrives, so a tap before then counts as not yet voted.
			String upFlag = "1".equals(btn.getTag()) ? "0" : "1";
			new VoteTask(this, mTweetId, "Tweet", upFlag, "up",
					this.txtUpCount) {
				@Override
				protected void childAfterSuccess(Response resp) {
					new GetTweetInfoTask(mContext, false, true).execute();
				}
			}.execute();
			break;
		case R.id.tw_txt_share:
			doTweetShare();
			break;
		case R.id.tw_txt_comment:
			layoutPl.setVisibility(View.VISIBLE);
			ImmUtil.showSoftInput(this, this.txtContent);
			break;
		default:
			ImmUtil.hideSoftInput(this);
			break;
		}
	}
	
	/**
	 * Builds the options from the user's roles: admins get stick or unstick first, and admins or
	 * owners get delete. The click handler maps by position. With two items (admin), index 0 is
	 * stick and index 1 is delete. With one item (owner only), that item is delete. Example: an
	 * admin on a tweet that is not stuck sees [stick, delete], and tapping 0 starts
	 * TweetStickTask.
	 */
	private void showMenu() {
		final List<String> mItems = new ArrayList<String>();
		if(mIsAdmin) {
			if(mStick) {
				mItems.add(getResources().getString(R.string.tweet_menu_cancel_stick));
			}else{
				mItems.add(getResources().getString(R.string.tweet_menu_stick));
			}
		}
		if(mIsAdmin || mIsOwner) {
			mItems.add(getResources().getString(R.string.tweet_menu_delete));
		}
		// setItems takes an array, so the list is copied into one.
		String[] menus = new String[mItems.size()];
		for(int i = 0; i < mItems.size(); i++) {
			menus[i] = mItems.get(i);
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(TweetDetailActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.tweet_select_option);
		builder.setItems(menus, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(mItems.size() == 2) {
					if(which == 0) {
						new TweetStickTask(TweetDetailActivity.this).execute();
					}else{
						new TweetDeleteTask(TweetDetailActivity.this).execute();
					}
				}else{
					new TweetDeleteTask(TweetDetailActivity.this).execute();
				}
			}
		});
		builder.create().show();
	}
	
	/**
	 * Screenshots the tweet layout, stamps the watermark, saves the result to a temporary PNG, and
	 * passes the file path, tweet id, a title made from the current user's nickname plus a fixed
	 * phrase, and the tweet text to TweetShareActivity.
	 */
	private void doTweetShare() {
		Bitmap tweetBitmap = BitmapUtil.screenShot(this.layoutTweet);
		tweetBitmap = BitmapUtil.pressWaterMark(tweetBitmap, getString(R.string.lbl_watermark));
		File file = FileUtil.getTmpPngFile(this);
		FileUtil.saveBitmap(tweetBitmap, file);
		TeslaUtil.gotoActivity(
				this, 
				TweetShareActivity.class,
				"tweetId", this.mTweetId,
				"filePath", file.getPath(),
				"title", mSessionMgr.getUserProfile().getNickname() + "分享了一条韭菜帖子",
				"summary", this.txtTweetContent.getText().toString());
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImmUtil.hideSoftInput(this);
		return false;
	}

	/**
	 * Fetches the tweet info. With mOnlyCount true, only counts, flags and the stick state are
	 * redrawn; with false, the full detail, the comment list and the role checks also run.
	 */
	class GetTweetInfoTask extends MyAsyncTask {
		
		Boolean mOnlyCount = true;
		
		public GetTweetInfoTask(Context context, Boolean showProgress, Boolean onlyCount) {
			super(context, showProgress);
			this.mOnlyCount = onlyCount;
		}

		@Override
		protected void onBizSuccess(Response resp) {
			// Full mode only: the text and images, the comment list, the owner check and the admin
			// role query.
			if(!mOnlyCount) {
				initTweetDetail(resp);
				new GetTweetPlListTask(mContext).execute();
				String userId = mSessionMgr.getUserId();
				// A null user id fails this check, so a user with no session id is never the
				// owner.
				mIsOwner = null != userId && userId.equals(resp.getDataString("owner_id"));
				new QueryRoleTask(mContext, "admin", "Tweet") {
					@Override
					protected void childAfterSuccess(Response resp) {
						mIsAdmin = resp.getDataBoolean("flag");
						// The icon is only ever made visible here, once either role is known.
						if(mIsAdmin || mIsOwner){
							imageSettings.setVisibility(View.VISIBLE);
						}
					}
				}.execute();
			}
			// Runs in both modes, so each refresh updates the counts, icons and tags.
			renderVoterSharer(resp);
		}
		
		@Override
		protected String doTask(String... params) {
			// Sends only tweet_id. The two modes send the same request and differ only in what
			// onBizSuccess does with the reply.
			String url = "https://www.app-backend.example/api/v1/tweets/query_info.json";
			return HttpUtil.postSync(
					url,
					new Request(TweetDetailActivity.this, "tweet_id", mTweetId)
							.getParams());
		}
	}

	private void initTweetDetail(Response resp) {
		txtNickname.setText(resp.getDataString("nickname"));
		txtTweetContent.setText(resp.getDataString("content"));
		txtTime.setText(resp.getDataString("time"));
		BitmapUtil.loadImageFromUrl(TweetDetailActivity.this,
				resp.getDataString("avatar_url"), imageAvatar);
		
		// The images value holds URLs separated by ";". The gallery is cleared first, so a fresh
		// load on each resume does not add the images twice.
		if(!TextUtils.isEmpty(resp.getDataString("images"))) {
			layoutImageGallery.removeAllViews();
			String images = resp.getDataString("images");
			String[] imageArray = images.split(";");
			int margin = 5;
			int max = 10;
			// Subtracts ten margins of 5 from the gallery width and splits the rest into quarters;
			// each image gets that width at a fixed height of 180. Example: 1080 wide gives 1030,
			// so each image is 257 wide.
			int availableWidth=layoutImageGallery.getWidth()-margin*max;
	        int desiredWidth=availableWidth/4;//默认的显示数量
			for(final String url : imageArray) {
				final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(desiredWidth, 180);
				lp.setMargins(margin, margin, margin, margin);
				
				final ImageView imageView = new ImageView(this);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setLayoutParams(lp);
				imageView.requestLayout();
				// The tag holds the URL so the click listener can pass it to LargeImageActivity.
				imageView.setTag(url);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TeslaUtil.gotoActivity(TweetDetailActivity.this, LargeImageActivity.class, "imageUrl", v.getTag().toString());
					}});
				BitmapUtil.loadImageFromUrl(this, url, imageView);
				layoutImageGallery.addView(imageView);
			}
		}
	}
	
	/**
	 * A zero count shows a fixed label instead of the number. Each flag picks either the coloured
	 * or the gray icon.
	 */
	private void renderVoterSharer(Response resp) {
		int commentCount = resp.getDataInt("comment_count");
		txtCommentCount.setText(commentCount > 0 ? commentCount + "" : "评");
		layoutComments.setVisibility(commentCount > 0 ? View.VISIBLE : View.GONE);
		
		int shareCount = resp.getDataInt("share_count");
		txtShareCount.setText(shareCount > 0 ? shareCount + "" : "扩散");
		
		int upCount = resp.getDataInt("up_count");
		txtUpCount.setText(upCount > 0 ? upCount + "" : "赞");

		txtShareCount.setCompoundDrawablesWithIntrinsicBounds(resp.getDataBoolean("share_flag") ? R.drawable.icon_act_spread
						: R.drawable.icon_act_spread_gray,
				0, 0, 0);
		txtUpCount.setCompoundDrawablesWithIntrinsicBounds(resp.getDataBoolean("up_flag") ? R.drawable.icon_act_prize
						: R.drawable.icon_act_prize_gray, 0,
				0, 0);
		
		// onClick reads the up tag to send the opposite vote. Example: up_flag true writes "1", so
		// the next tap sends "0". The share tag is written the same way.
		txtUpCount.setTag(resp.getDataBoolean("up_flag") ? "1" : "0");
		txtShareCount.setTag(resp.getDataBoolean("share_flag") ? "1" : "0");

		// Each row is hidden first and shown again only when its text is non-empty. This way a
		// refresh that empties the voters or sharers hides the row again.
		layoutVoters.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(resp.getDataString("voters"))) {
			layoutVoters.setVisibility(View.VISIBLE);
			txtVoters.setText(resp.getDataString("voters"));
		}
		layoutSharers.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(resp.getDataString("sharers"))) {
			layoutSharers.setVisibility(View.VISIBLE);
			txtSharers.setText(resp.getDataString("sharers"));
		}
		// The whole counts row is hidden only when all three counts are zero.
		if (commentCount > 0 || shareCount > 0 || upCount > 0) {
			layoutVSC.setVisibility(View.VISIBLE);
		} else {
			layoutVSC.setVisibility(View.GONE);
		}
		
		// Taken from the server on each info reply, so it overrides any local flip made by
		// TweetStickTask.
		mStick = resp.getDataBoolean("stick_flag");
		this.imageSticker.setVisibility(mStick ? View.VISIBLE : View.GONE);
	}

	@SuppressLint("InflateParams")
	private View renderPlItem(String uid, final String cid, String nickname, String content, String time) {
		// Inflated with no parent; the layout params come from the later addView.
		final View view = mInflater.inflate(R.layout.widget_pl_item, null);
		TextView txtPlItemNickname = (TextView) view
				.findViewById(R.id.txt_pl_item_nickname);
		TextView txtPlItemContent = (TextView) view
				.findViewById(R.id.txt_pl_item_content);
		txtPlItemNickname.setText(nickname + ":");
		txtPlItemContent.setText(content + "   (" + time + ")");
		// Only the user's own comments get long-press delete. On success the delete removes this
		// exact view and refreshes the counts. onLongClick returns true so the long press is
		// consumed.
		if(mSessionMgr.isSameUser(uid)) {
			txtPlItemContent.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					new DeleteCommentTask(TweetDetailActivity.this, cid){
						@Override
						protected void childAfterSuccess(Response resp) {
							layoutCommentList.removeView(view);
							new GetTweetInfoTask(mContext, false, true).execute();
						}
					}.execute();
					return true;
				}});
		}
		return view;
	}

	class GetTweetPlListTask extends MyAsyncTask {
		public GetTweetPlListTask(Context context) {
			super(context, false);
		}

		@Override
		protected String doTask(String... params) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("commentable_id", mTweetId);
			data.put("commentable_type", "Tweet");
			// Integer.MAX_VALUE as the number asks for all comments in a single page.
			data.put("number", Integer.MAX_VALUE + "");
			return HttpUtil.postSync("https://www.app-backend.example/api/v1/comments/list.json",
					new Request(mContext, data).getParams());
		}

		@Override
		protected void onBizSuccess(Response resp) {
			// The list is cleared and rebuilt in server order. This runs on each full info load.
			layoutCommentList.removeAllViews();
			JSONArray plList = resp.getDataJSONArray("comments");
			for (int i = 0; i < plList.size(); i++) {
				JSONObject item = plList.getJSONObject(i);
				layoutCommentList.addView(renderPlItem(item.getString("uid"),
						item.getString("id"),
						item.getString("nickname"),
						item.getString("content"), 
						item.getString("time")));
			}
			// This only ever shows the comment block. renderVoterSharer hides it when the comment
			// count is zero.
			if(plList.size() > 0) {
				layoutComments.setVisibility(View.VISIBLE);
			}
		}
	}
	
	class TweetDeleteTask extends MyAsyncTask {

		public TweetDeleteTask(Context context) {
			super(context, false);
		}
		
		@Override
		protected void onBizSuccess(Response resp) {
			// After a successful delete, passes this activity and 500 to FinishHandler and runs
			// it. Nothing else on screen changes here.
			new FinishHandler(TweetDetailActivity.this, 500).run();
		}

		@Override
		protected String doTask(String... params) {
			return HttpUtil.postSync(
					"https://www.app-backend.example/api/v1/tweets/delete.json",
					new Request(TweetDetailActivity.this, "tweet_id", mTweetId)
							.getParams());
		}
	}
	
	class TweetStickTask extends MyAsyncTask {

		public TweetStickTask(Context context) {
			super(context, false);
		}

		@Override
		protected String doTask(String... params) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("tweet_id", mTweetId);
			// Asks for the opposite of the current stick state.
			data.put("stick_flag", mStick ? "0" : "1");
			return HttpUtil.postSync(
					"https://www.app-backend.example/api/v1/tweets/stick.json", new Request(
							TweetDetailActivity.this, data).getParams());
		}
		
		@Override
		protected void onBizSuccess(Response resp) {
			// The toast reads mStick before the flip, so the message matches the action just done.
			// Then the flag and the sticker icon are updated.
			ToastUtil.show(TweetDetailActivity.this, mStick ? "取消置顶成功" : "帖子置顶成功");
			mStick = !mStick;
			imageSticker.setVisibility(mStick ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Checks the lock pattern on each resume. It pairs with refreshLockedTime in onPause.
		new LockPatternUtils(this).checkLock();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs a full reload with progress each time the activity returns to the front, including
		// the first start. Coming back from the share or large-image screens reloads the detail
		// and comments.
		new GetTweetInfoTask(this, true, false).execute();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		new LockPatternUtils(this).refreshLockedTime(false);
	}
}
