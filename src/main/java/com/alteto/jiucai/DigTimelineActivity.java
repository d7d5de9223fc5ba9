/*
 * Shows a paged timeline of "digs" in a pull-to-refresh list: each dig is a stock pick with a
 * user's note, an optional voice clip and twelve quote figures. initListView wires the list's
 * refresh and load-more gestures to DigTimelineTask. That task posts the last seen dig id,
 * flattens the JSON reply into string maps in mListItems and tells the adapter and list to redraw.
 * The adapter reads those maps back by key. Voice playback state (mPlayer, mPlayView, mIsPlaying)
 * is shared by all rows, so a second clip is refused while one plays, and onPause releases the
 * player.
 */
package com.alteto.jiucai;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.widget.BackOnClickListener;
import com.alteto.jiucai.widget.BaseActivity;
import com.alteto.jiucai.widget.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;
import zrc.widget.ZrcListView.OnStartListener;

public class DigTimelineActivity extends BaseActivity {
	/**
	 * Built in initListView; DigTimelineTask calls notifyDataSetChanged on it after each page, so
	 * the list must be initialised before any task runs.
	 */
	private DigTimelineListAdapter adapter;
	@ViewInject(id=R.id.image_dig)
	ImageView imageDig;
	@ViewInject(id=R.id.layout_no_digs)
	LinearLayout layoutNoDigs;
	@ViewInject(id = R.id.zrcListView1)
	ZrcListView mListView;
	/**
	 * Non-null only while a clip is preparing or playing; stopPlay checks this field to decide
	 * whether there is anything to release.
	 */
	MediaPlayer mPlayer;
	/**
	 * The play button of the current clip, kept so onPause can restore its icon and re-enable it.
	 */
	ImageView mPlayView;
	boolean mIsPlaying;
	/**
	 * Paging cursor sent as last_dig_id; it starts as "2147483647" so the first request asks for
	 * the newest page, and after each page it becomes the id of the last dig received.
	 */
	String mLastDigId = String.valueOf(Integer.MAX_VALUE);
	/**
	 * Mirrors the server's more_flag; when false the list's load-more footer is turned off.
	 */
	boolean mMoreFlag = true;
	/**
	 * One map per row with string values under keys such as stkCode, voiceUrl and bwh11..bwh43;
	 * rows are appended page by page and cleared only by a successful refresh.
	 */
	List<Map<String, String>> mListItems = new ArrayList<Map<String, String>>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_dig_timeline);
		
		TitleView titleView = (TitleView) findViewById(R.id.titleView1);
		titleView.setTitleText(R.string.title_dig_timeline);
		titleView.setBackOnClickListener(new BackOnClickListener(this));
		
		// The dig button opens the screen for creating a new dig.
		imageDig.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TeslaUtil.gotoActivity(DigTimelineActivity.this, DigStockActivity.class);
			}
		});
		
		initListView();
	}
	
	private void initListView() {
		// 设置下拉刷新的样式（可选，但如果没有Header则无法下拉刷新）
		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		mListView.setHeadable(header);

		// 设置加载更多的样式（可选）
		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(0xff33bbee);
		mListView.setFootable(footer);

		// 设置列表项之间的间隔样式：某个Drawable、某个颜色或透明（可选）
		mListView.setDivider(getResources().getDrawable(R.drawable.h_divider_20));
		mListView.setDividerHeight(40);
		// 设置列表项出现动画（可选）
		mListView.setItemAnimForTopIn(R.anim.zrc_topitem_in);
		mListView.setItemAnimForBottomIn(R.anim.zrc_bottomitem_in);

		// 设置下拉刷新的监听
		mListView.setOnRefreshStartListener(new OnStartListener() {
			@Override
			public void onStart() {
				// A refresh task resets the cursor in its constructor and clears the old rows only
				// once the reply succeeds.
				new DigTimelineTask(DigTimelineActivity.this, true).execute();
			}
		});

		// 设置加载更多的监听
		mListView.setOnLoadMoreStartListener(new OnStartListener() {
			@Override
			public void onStart() {
				// Load more keeps the current cursor, so the request continues after the last dig
				// already shown.
				new DigTimelineTask(DigTimelineActivity.this, false).execute();
			}
		});
		
		// 设置适配器
		adapter = new DigTimelineListAdapter(this);
		mListView.setAdapter(adapter);
		// 自动刷新
		mListView.refresh(); // 调用mListView.refresh()会触发mListView.setOnRefreshStartListener的回调
	}
	
	/**
	 * Binds each map in mListItems to a widget_new_dig row, recycling views through a ViewHolder.
	 */
	class DigTimelineListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public DigTimelineListAdapter(Context ctx) {
			this.inflater = LayoutInflater.from(ctx);
		}
		
		/**
		 * Caches the row's child views so recycled rows skip findViewById; the twelve txtBwh views
		 * form four rows of three, filled from the bwh keys.
		 */
		public final class ViewHolder {
			ImageView imageAvatar;
			ImageView imagePlay;
			TextView txtDigName;
			TextView txtDigCode;
			TextView txtDigNickname;
			TextView txtDigTime;
			TextView txtDigReason;
			LinearLayout layoutDigNameCode;
			TextView txtBwh11, txtBwh12, txtBwh13;
			TextView txtBwh21, txtBwh22, txtBwh23;
			TextView txtBwh31, txtBwh32, txtBwh33;
			TextView txtBwh41, txtBwh42, txtBwh43;
		}
		
		@Override
		public int getCount() {
			return mListItems.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; nothing here looks rows up by id.
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A fresh row is inflated once and its holder stored as the tag; a recycled row gets
			// its holder back from the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.widget_new_dig, null);
				viewHolder.imageAvatar = (ImageView) convertView.findViewById(R.id.image_avatar);
				viewHolder.imagePlay = (ImageView) convertView.findViewById(R.id.image_dig_play);
				viewHolder.txtDigName = (TextView) convertView.findViewById(R.id.txt_dig_name);
				viewHolder.txtDigCode = (TextView) convertView.findViewById(R.id.txt_dig_code);
				viewHolder.txtDigNickname = (TextView) convertView.findViewById(R.id.txt_dig_nickname);
				viewHolder.txtDigTime = (TextView) convertView.findViewById(R.id.txt_dig_time);
				viewHolder.txtDigReason = (TextView) convertView.findViewById(R.id.txt_dig_reason);
				viewHolder.layoutDigNameCode = (LinearLayout) convertView.findViewById(R.id.layout_dig_name_code);
				viewHolder.txtBwh11 = (TextView) convertView.findViewById(R.id.txt_bwh_11);
				viewHolder.txtBwh12 = (TextView) convertView.findViewById(R.id.txt_bwh_12);
				viewHolder.txtBwh13 = (TextView) convertView.findViewById(R.id.txt_bwh_13);
				viewHolder.txtBwh21 = (TextView) convertView.findViewById(R.id.txt_bwh_21);
				viewHolder.txtBwh22 = (TextView) convertView.findViewById(R.id.txt_bwh_22);
				viewHolder.txtBwh23 = (TextView) convertView.findViewById(R.id.txt_bwh_23);
				viewHolder.txtBwh31 = (TextView) convertView.findViewById(R.id.txt_bwh_31);
				viewHolder.txtBwh32 = (TextView) convertView.findViewById(R.id.txt_bwh_32);
				viewHolder.txtBwh33 = (TextView) convertView.findViewById(R.id.txt_bwh_33);
				viewHolder.txtBwh41 = (TextView) convertView.findViewById(R.id.txt_bwh_41);
				viewHolder.txtBwh42 = (TextView) convertView.findViewById(R.id.txt_bwh_42);
				viewHolder.txtBwh43 = (TextView) convertView.findViewById(R.id.txt_bwh_43);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Map<String, String> data = mListItems.get(position);
			viewHolder.txtDigName.setText(data.get("stkName"));
			// The first two characters of stkCode are dropped for display, e.g. "ab123456" shows
			// as "123456", so stkCode must be non-null and at least two characters long; the full
			// code goes into the tag for the candle screen.
			viewHolder.txtDigCode.setText(data.get("stkCode").substring(2));
			viewHolder.layoutDigNameCode.setTag(data.get("stkCode"));
			// Listeners are reassigned on every bind because a recycled view may still hold a
			// previous row's listener.
			viewHolder.layoutDigNameCode.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TeslaUtil.gotoActivity(DigTimelineActivity.this, StockCandleActivity.class, "stockCode", v.getTag().toString());
				}
			});
			String avatarUrl = data.get("avatarUrl"); 
			if (!TextUtils.isEmpty(avatarUrl)) {
				FinalBitmap fb = FinalBitmap.create(DigTimelineActivity.this);
				fb.display(viewHolder.imageAvatar, avatarUrl);
			}
			viewHolder.txtDigNickname.setText(data.get("nickname"));
			viewHolder.txtDigTime.setText(data.get("time"));
			viewHolder.txtDigReason.setText(data.get("content"));
			final String voiceUrl = data.get("voiceUrl");
			// The play button is visible only when the row has a voice clip, and its listener
			// captures this row's URL.
			if (!TextUtils.isEmpty(voiceUrl)) {
				viewHolder.imagePlay.setVisibility(View.VISIBLE);
				viewHolder.imagePlay.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startPlay((ImageView)v, voiceUrl);
					}
				});
			} else {
				viewHolder.imagePlay.setVisibility(View.GONE);
			}
			
			viewHolder.txtBwh11.setText(data.get("bwh11"));
			viewHolder.txtBwh12.setText(data.get("bwh12"));
			viewHolder.txtBwh13.setText(data.get("bwh13"));
			viewHolder.txtBwh21.setText(data.get("bwh21"));
			viewHolder.txtBwh22.setText(data.get("bwh22"));
			viewHolder.txtBwh23.setText(data.get("bwh23"));
			viewHolder.txtBwh31.setText(data.get("bwh31"));
			viewHolder.txtBwh32.setText(data.get("bwh32"));
			viewHolder.txtBwh33.setText(data.get("bwh33"));
			viewHolder.txtBwh41.setText(data.get("bwh41"));
			viewHolder.txtBwh42.setText(data.get("bwh42"));
			viewHolder.txtBwh43.setText(data.get("bwh43"));
			
			final String digId = data.get("digId");
			// Tapping anywhere else on the row opens the dig's detail screen with its digId.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TeslaUtil.gotoActivity(DigTimelineActivity.this, DigDetailActivity.class, "digId", digId);
				}
			});
				
			return convertView;
		}
	}
	
	/**
	 * Fetches one page of digs; mRefresh decides whether the page replaces the list or is appended
	 * to it.
	 */
	class DigTimelineTask extends MyAsyncTask {
		boolean mRefresh = false;
		
		public DigTimelineTask(Context context, boolean refresh) {
			super(context);
			this.mRefresh = refresh;
			// The cursor is reset here, before doTask runs, so the refresh request carries
			// "2147483647" rather than the id of the last dig shown.
			if (mRefresh) {
				mLastDigId = String.valueOf(Integer.MAX_VALUE);
			}
		}
		
		@Override
		protected String doTask(String... params) {
			// Posts synchronously and returns the raw reply text; MyAsyncTask turns it into the
			// Response handed to onBizSuccess.
			return HttpUtil.postSync("https://www.app.example/api/v1/digs/timeline.json",
					new Request(mContext, "last_dig_id", mLastDigId).getParams());
		}
		
		@Override
		protected void onBizSuccess(Response resp) {
			// Any more_flag value other than 1 ends paging.
			mMoreFlag = resp.getDataInt("more_flag") == 1;
			
			if (mRefresh) {
				// Clearing here rather than in the constructor keeps the old rows on screen until
				// new data arrives.
				mListItems.clear();
			}
			JSONArray array = resp.getDataJSONArray("digs");
			for (int i = 0; i < array.size(); i++) {
				JSONObject json = array.getJSONObject(i);
				Map<String, String> itemMap = new HashMap<String, String>();
				
				itemMap.put("digId", json.getString("dig_id"));
				itemMap.put("stkCode", json.getString("stk_code"));
				itemMap.put("stkName", json.getString("stk_name"));
				// The boolean dig_flag is stored as "1" or "0" to fit the string-only map.
				itemMap.put("digFlag", json.getBooleanValue("dig_flag") ? "1" : "0");
				JSONObject digging = json.getJSONObject("digging");
				itemMap.put("uid", digging.getString("uid"));
				itemMap.put("id", digging.getString("id"));
				itemMap.put("avatarUrl", digging.getString("avatar_url"));
				itemMap.put("nickname", digging.getString("nickname"));
				itemMap.put("time", digging.getString("time"));
				itemMap.put("content", digging.getString("content"));
				itemMap.put("voiceUrl", digging.getString("voice_url"));
				
				JSONObject bwh = json.getJSONObject("bwh");
				// Quote fields are laid out row by row: open, high, 52-week high; previous close,
				// low, 52-week low; total shares, market amount, float shares; PE, PB, yield.
				itemMap.put("bwh11", bwh.getString("open"));
				itemMap.put("bwh12", bwh.getString("high"));
				itemMap.put("bwh13", bwh.getString("w52_high"));
				itemMap.put("bwh21", bwh.getString("preclose"));
				itemMap.put("bwh22", bwh.getString("low"));
				itemMap.put("bwh23", bwh.getString("w52_low"));
				itemMap.put("bwh31", bwh.getString("total_share"));
				itemMap.put("bwh32", bwh.getString("mkt_amt"));
				itemMap.put("bwh33", bwh.getString("float_share"));
				itemMap.put("bwh41", bwh.getString("pe_ttm"));
				itemMap.put("bwh42", bwh.getString("pb_ttm"));
				itemMap.put("bwh43", bwh.getString("yield_rate"));
				
				mListItems.add(itemMap);
				// The cursor advances with each item, ending at the last dig of the page; an empty
				// page leaves it unchanged.
				mLastDigId = json.getString("dig_id");
			}
			
			adapter.notifyDataSetChanged();
			
			// The list is told which gesture finished so it can close the matching header or
			// footer.
			if (mRefresh) {
				mListView.setRefreshSuccess("加载成功"); // 通知加载成功
			} else {
				mListView.setLoadMoreSuccess(); // 通知加载成功
			}
			// startLoadMore keeps the footer able to fetch again; stopLoadMore disables it when
			// the server reports no further pages.
			if (mMoreFlag) {
				mListView.startLoadMore();
			} else {
				mListView.stopLoadMore();
			}
			
			// The empty-state layout appears only when the combined list has no rows.
			if (mListItems.size() == 0) {
				layoutNoDigs.setVisibility(View.VISIBLE);
			} else {
				layoutNoDigs.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts streaming one voice clip and shows it on the tapped button; only one clip may be
	 * active, and further taps get a toast until stopPlay clears the flag.
	 */
	private void startPlay(final ImageView imageView, String voiceUrl) {
		if (mIsPlaying) {
			ToastUtil.show(this, R.string.lbl_multple_play_not_allowed);
			return;
		}
			
		// The button is disabled and switched to the playing icon so the same clip cannot be
		// started twice.
		imageView.setEnabled(false);
		imageView.setImageResource(R.drawable.ic_playing_blue);
		mPlayView = imageView;
		mPlayer = new MediaPlayer();
		try {
			// The flag is set before preparing starts; completion and the error
			// path both clear it through stopPlay.
			mIsPlaying = true;
			mPlayer.setDataSource(voiceUrl);
			mPlayer.setOnCompletionListener(new OnCompletionListener() {  
			    public void onCompletion(MediaPlayer mp) {
			    	// Completion releases the player and restores the button to its grey, enabled
			    	// state.
			    	mIsPlaying = false;
			    	stopPlay(imageView);
			    }  
			});
			// prepareAsync() buffers a network URL off the UI thread; playback starts once it is ready.
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mPlayer.prepareAsync();
		} catch (IOException e) {
			Log.e(getClass().getName(), "播放失败");
			// release the player so a later play is not blocked
			stopPlay(imageView);
		}
	}
	
	/**
	 * Releases the player and resets the button; with no player it does nothing, so onPause can
	 * call it whether or not a clip is active.
	 */
	private void stopPlay(ImageView imageView) {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			mIsPlaying = false;
			// imageView is null when onPause runs before any clip was played.
			if (imageView != null) {
				imageView.setEnabled(true);
				imageView.setImageResource(R.drawable.ic_playing_grey);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with the onPause call so the analytics session covers only the time this screen is
		// visible.
		MobclickAgent.onResume(this);
		new LockPatternUtils(this).checkLock();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Resets the button of the clip that was playing, so that row can play again.
		stopPlay(mPlayView);
		// Pairs with checkLock in onResume.
		new LockPatternUtils(this).refreshLockedTime(false);
	}

}
