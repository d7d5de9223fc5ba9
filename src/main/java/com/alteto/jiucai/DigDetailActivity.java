/*
 * Shows one dig record, identified by the digId intent extra, with its stock, counters, the
 * author's reason and voice note, and a paged list of comments. onCreate starts GetDigInfoTask,
 * which fills the header and sets mStkCode and mIsMine, and GetDigPlListTask, which appends
 * comment rows and moves the mLastCommentId cursor forward. Click handlers post, reply to, delete
 * and page through comments, toggle the stock in the user's list, and open the share or candle
 * screens with mStkCode. After a comment is created or deleted, the info task runs again with
 * pullBwh 0, so the counters refresh without a second StockBwhTask call.
 */
package com.alteto.jiucai;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.task.AddDeleteStockMineTask;
import com.alteto.jiucai.task.CreateCommentTask;
import com.alteto.jiucai.task.DeleteCommentTask;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.task.StockBwhTask;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.ImmUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.widget.BackOnClickListener;
import com.alteto.jiucai.widget.BaseActivity;
import com.alteto.jiucai.widget.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;

public class DigDetailActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {
	/**
	 * Sent as page_size with each comment-list request.
	 */
	public static final int PAGE_SIZE = 10;
	TitleView mTitleView;
	/**
	 * Fields with ViewInject are looked up by id from the content view. Those that also set click
	 * send taps to onClick, which is why btnPl and btnSend get no listener in onCreate.
	 */
	@ViewInject(id = R.id.scrollView1)
	ScrollView mScrollView;
	@ViewInject(id = R.id.layout_dig_code_name)
	LinearLayout layoutDigCodeName;
	@ViewInject(id = R.id.txt_dig_code)
	TextView txtDigCode;
	@ViewInject(id = R.id.txt_dig_name)
	TextView txtDigName;
	@ViewInject(id = R.id.txt_dig_mine)
	TextView txtDigMine;
	@ViewInject(id = R.id.txt_pl_nickname)
	TextView txtNickname;
	@ViewInject(id = R.id.image_pl_avatar)
	ImageView imageAvatar;
	@ViewInject(id = R.id.image_pl_play)
	ImageView imagePlay;
	@ViewInject(id = R.id.btn_pl_in_reason)
	ImageView btnPlInReason;
	@ViewInject(id = R.id.layout_pl)
	LinearLayout layoutPl;
	@ViewInject(id = R.id.txt_pl_more)
	TextView txtPlMore;
	@ViewInject(id = R.id.layout_pl_list)
	LinearLayout layoutPlList;
	@ViewInject(id = R.id.btn_pl, click = "onClick")
	ImageView btnPl;
	@ViewInject(id = R.id.txt_dig_share)
	TextView txtDigShare;
	@ViewInject(id = R.id.txt_dig_person)
	TextView txtDigPerson;
	@ViewInject(id = R.id.txt_dig_pl)
	TextView txtDigPl;
	@ViewInject(id = R.id.txt_content)
	EditText txtContent;
	@ViewInject(id = R.id.btn_send, click = "onClick")
	Button btnSend;
	LayoutInflater mInflater;
	String mDigId;
	String mStkCode;
	boolean mIsMine;
	/**
	 * Paging cursor sent as last_comment_id. It starts at Integer.MAX_VALUE for the first page.
	 * After that it holds the id of the last comment in the most recent page, so each "more"
	 * request carries on from that row.
	 */
	int mLastCommentId = Integer.MAX_VALUE;
	/**
	 * Non-null only while a voice note is prepared or playing; stopPlay releases it and sets it
	 * back to null.
	 */
	MediaPlayer mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dig_detail);
		this.mDigId = getIntent().getStringExtra("digId");

		String title = getResources().getString(
				R.string.title_activity_dig_detail);
		this.mTitleView = (TitleView) findViewById(R.id.titleView1);
		this.mTitleView.setTitleText(title);
		this.mTitleView.setBackOnClickListener(new BackOnClickListener(this));

		// Touching the scroll area hides the keyboard through onTouch.
		this.mScrollView.setOnTouchListener(this);
		this.txtContent.clearFocus();

		this.mInflater = getLayoutInflater();
		String showPl = getIntent().getStringExtra("showPl");
		// A showPl extra of "1" opens the comment box with the keyboard as soon as the screen
		// appears.
		if ("1".equals(showPl)) {
			this.layoutPl.setVisibility(View.VISIBLE);
			ImmUtil.showSoftInput(this, this.txtContent);
		}
		this.btnPlInReason.setVisibility(View.GONE);

		this.txtDigMine.setOnClickListener(this);
		this.txtDigShare.setOnClickListener(this);
		this.layoutDigCodeName.setOnClickListener(this);

		this.txtPlMore.setOnClickListener(this);

		// A pullBwh of 1 makes this first info load also start StockBwhTask once mStkCode is
		// known.
		new GetDigInfoTask(this, 1).execute();

		// Load dig comments
		this.layoutPlList.removeAllViews();
		// The first page loads without a progress indicator; the "more" link passes true instead.
		new GetDigPlListTask(this, false).execute();

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.txt_dig_mine: {
			// The negation of mIsMine is passed in to choose between adding and deleting. mStkCode is
			// only set once GetDigInfoTask has succeeded.
			new AddDeleteStockMineTask(this, !this.mIsMine, null) {
				@Override
				protected void childAfterSuccess(Response resp) {
					// The flag is flipped only after the server confirms, so the icon shows minus
					// when the stock is now in the list and plus when it is not.
					mIsMine = !mIsMine;
					if (mIsMine) {
						txtDigMine.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.ic_zhibiao_minus, 0, 0, 0);
					} else {
						txtDigMine.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.ic_zhibiao_plus, 0, 0, 0);
					}
				}
			}.execute(this.mStkCode);
		}
			break;
		case R.id.btn_pl:
			this.layoutPl.setVisibility(View.VISIBLE);
			ImmUtil.showSoftInput(this, this.txtContent);
			break;
		case R.id.btn_send: {
			// Input is trimmed, so a message of only spaces counts as empty and shows the toast
			// instead of being sent.
			String txtPl = this.txtContent.getText().toString().trim();
			if (TextUtils.isEmpty(txtPl)) {
				ToastUtil.show(this, R.string.lbl_empty_comment);
			} else {
				new CreateCommentTask(this, this.mDigId, "Dig", txtPl, "") {
					@Override
					protected void childAfterSuccess(Response resp) {
						txtContent.setText("");
						layoutPl.setVisibility(View.GONE);
						// The new comment goes in at index 0, on top of the list, while paged
						// comments are appended at the bottom.
						layoutPlList.addView(
								renderPlItem(resp.getDataString("uid"),
										resp.getDataString("id"),
										resp.getDataString("nickname"),
										resp.getDataString("content"),
										resp.getDataString("time")), 0);
						// Runs the info request again to refresh counters such as pl_count.
						// pullBwh 0 skips StockBwhTask.
						new GetDigInfoTask(mContext, 0).execute();
					}
				}.execute();
			}
			// Runs in both branches, so the keyboard closes whether or not anything was sent.
			ImmUtil.hideSoftInput(this);
		}
			break;
		case R.id.txt_dig_share: {
			TeslaUtil.gotoActivity(this, OpenShareActivity.class, "filePath",
					"", "stkCode", this.mStkCode);
		}
			break;
		case R.id.layout_dig_code_name:
			TeslaUtil.gotoActivity(this, StockCandleActivity.class, "stockCode",
					this.mStkCode);
			break;
		case R.id.txt_pl_more: {
			// Uses the current mLastCommentId, so the rows come after those already shown and are
			// appended below them.
			new GetDigPlListTask(this, true).execute();
		}
			break;
		default:
			// Hide keyboard
			ImmUtil.hideSoftInput(this);
			break;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent mv) {
		// Hide keyboard
		ImmUtil.hideSoftInput(this);
		// Returning false leaves the touch unconsumed, so the ScrollView still scrolls.
		return false;
	}

	@SuppressLint("InflateParams")
	private View renderPlItem(String uid, final String cid,
			final String nickname, String content, String time) {
		// Builds one comment row. Tapping its content starts a reply to that nickname. The view is
		// final because the delete callback removes this exact row.
		final View view = this.mInflater.inflate(R.layout.widget_pl_item, null);
		TextView txtPlItemNickname = (TextView) view
				.findViewById(R.id.txt_pl_item_nickname);
		TextView txtPlItemContent = (TextView) view
				.findViewById(R.id.txt_pl_item_content);
		txtPlItemNickname.setText(nickname);
		txtPlItemContent.setText(content + "   (" + time + ")");
		txtPlItemContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				replyPl(view, nickname);
			}
		});
		// Only the current user's own comments get the long-press delete dialog.
		if (this.mSessionMgr.isSameUser(uid)) {
			txtPlItemContent.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(DigDetailActivity.this,
							AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.lbl_information)
							.setMessage(R.string.lbl_confirm_delete_comment)
							.setPositiveButton(R.string.lbl_alert_confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											new DeleteCommentTask(
													DigDetailActivity.this, cid) {
												@Override
												protected void childAfterSuccess(
														Response resp) {
													// The row is removed only after the server reports
													// success. The info task then reloads the counters.
													layoutPlList
															.removeView(view);
													new GetDigInfoTask(
															mContext, 0)
															.execute();
												}
											}.execute();
										}
									})
							.setNegativeButton(R.string.lbl_alert_cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
										}
									}).show();
					// Returning true consumes the long press, so the reply click does not fire as
					// well.
					return true;
				}
			});
		}
		return view;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops and releases any voice playback when the screen leaves the foreground.
		this.stopPlay();
		MobclickAgent.onPause(this);
	}

	private void renderMineButton(boolean isMine) {
		if (isMine) {
			this.txtDigMine.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_zhibiao_minus, 0, 0, 0);
		} else {
			this.txtDigMine.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_zhibiao_plus, 0, 0, 0);
		}
	}

	public void replyPl(View view, String nickname) {
		this.layoutPl.setVisibility(View.VISIBLE);
		// Prefills the box with an @ mention of the nickname followed by a fixed suffix, replacing
		// any text already typed.
		this.txtContent.setText("@" + nickname + "de评论 ");
		ImmUtil.showSoftInput(this, this.txtContent);
	}

	private void startPlay(String voiceUrl) {
		// The play button was disabled before this call and is enabled again only in stopPlay, so
		// a second player cannot be started while one exists.
		this.mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(voiceUrl);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					stopPlay();
				}
			});
			// prepareAsync() buffers off the UI thread; playback starts once the source is ready.
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					mediaPlayer.start();
				}
			});
			this.mPlayer.prepareAsync();
		} catch (IOException e) {
			Log.e(this.getClass().getName(), "播放失败");
			// If setDataSource throws, the player is released and the button reset at once, as on
			// normal completion.
			stopPlay();
		}
	}

	private void stopPlay() {
		// The null check lets completion, errors and onPause all call this safely, including more
		// than once.
		if (this.mPlayer != null) {
			this.mPlayer.release();
			this.mPlayer = null;
			this.imagePlay.setEnabled(true);
			this.imagePlay.setImageResource(R.drawable.ic_playing_grey);
		}
	}

	/**
	 * Get Dig Info Task.
	 */
	class GetDigInfoTask extends MyAsyncTask {
		/**
		 * Non-zero means StockBwhTask runs after the info loads. onCreate passes 1; refreshes
		 * after creating or deleting a comment pass 0.
		 */
		int mPullBwh = 0;

		public GetDigInfoTask(Context context) {
			super(context, false);
		}

		public GetDigInfoTask(Context context, int pullBwh) {
			super(context);
			this.mPullBwh = pullBwh;
		}

		@Override
		protected String doTask(String... params) {
			return HttpUtil
					.postSync("https://www.app.example/api/v1/digs/get_info.json",
							new Request(DigDetailActivity.this, "dig_id",
									mDigId).getParams());
		}

		@Override
		protected void onBizSuccess(Response resp) {
			// Later clicks on the mine, share and code/name views read these fields.
			mStkCode = resp.getDataString("stk_code");
			mIsMine = resp.getDataBoolean("mine_flag");
			renderMineButton(mIsMine);

			mTitleView.setTitleText("挖股-" + resp.getDataString("stk_name"));
			// Shows the stock code without its first two characters, while the full mStkCode is
			// kept for requests.
			txtDigCode.setText(mStkCode.substring(2));
			txtDigName.setText(resp.getDataString("stk_name"));
			txtDigMine.setText(resp.getDataString("mine_count"));
			txtDigShare.setText(resp.getDataString("share_count"));
			txtDigPl.setText(resp.getDataString("pl_count"));
			txtDigPerson.setText(resp.getDataString("digger_count"));

			final JSONObject digging = resp.getDataJsonObject("digging");
			// User avatar
			if (!TextUtils.isEmpty(digging.getString("avatar_url"))) {
				FinalBitmap fb = FinalBitmap.create(DigDetailActivity.this);
				fb.configLoadingImage(R.drawable.ic_busy);
				fb.display(imageAvatar, digging.getString("avatar_url"));
			}
			((TextView) findViewById(R.id.txt_pl_nickname)).setText(digging
					.getString("nickname"));
			TextView txtDigReason = (TextView) findViewById(R.id.txt_dig_reason);
			// An empty reason hides the reason view; it is not made visible again in the other
			// branch.
			if (TextUtils.isEmpty(digging.getString("content"))) {
				txtDigReason.setVisibility(View.GONE);
			} else {
				txtDigReason.setText(digging.getString("content"));
			}
			// User play button
			if (TextUtils.isEmpty(digging.getString("voice_url"))) {
				imagePlay.setVisibility(View.GONE);
			} else {
				imagePlay.setVisibility(View.VISIBLE);
				imagePlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						imagePlay.setEnabled(false);
						imagePlay.setImageResource(R.drawable.ic_playing_blue);
						// The voice URL is read again from the captured digging object on each
						// tap, so every tap creates a new player.
						startPlay(digging.getString("voice_url"));
					}
				});
			}
			((TextView) findViewById(R.id.txt_dig_time)).setText(digging
					.getString("time"));
			// Digger list
			((TextView) findViewById(R.id.txt_pl_diggers)).setText(resp
					.getDataString("diggers"));
			((TextView) findViewById(R.id.txt_pl_digger_count))
					.setText(" 等" + resp.getDataString("digger_count") + "人");

			// On refreshes with 0 the stock data already loaded is left as it is.
			if (this.mPullBwh != 0) {
				new StockBwhTask(DigDetailActivity.this,
						DigDetailActivity.this).execute(mStkCode);
			}
		}
	}

	/**
	 * Get Dig Comments Task.
	 */
	class GetDigPlListTask extends MyAsyncTask {
		public GetDigPlListTask(Context context, boolean showProgress) {
			super(context, showProgress);
		}

		@Override
		protected String doTask(String... params) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("dig_id", mDigId);
			data.put("last_comment_id", mLastCommentId + "");
			data.put("page_size", PAGE_SIZE + "");
			return HttpUtil.postSync("https://www.app.example/api/v1/digs/comment_list.json",
					new Request(mContext, data).getParams());
		}

		@SuppressLint("InflateParams")
		@Override
		protected void onBizSuccess(Response resp) {
			// A more_flag of 1 shows the "more" link. Any other value makes it INVISIBLE, which
			// hides it but keeps its space in the layout.
			if (resp.getDataInt("more_flag") == 1) {
				txtPlMore.setVisibility(View.VISIBLE);
			} else {
				txtPlMore.setVisibility(View.INVISIBLE);
			}
			JSONArray array = resp.getDataJSONArray("comments");
			for (int index = 0; index < array.size(); index++) {
				JSONObject json = array.getJSONObject(index);
				// Dig comment item
				layoutPlList.addView(renderPlItem(json.getString("uid"),
						json.getString("id"), json.getString("nickname"),
						json.getString("content"), json.getString("time")));
				// Set on each pass, so after the loop it holds the last row's id. An empty array
				// leaves the cursor unchanged.
				mLastCommentId = json.getIntValue("id");
			}
		}
	}
}
