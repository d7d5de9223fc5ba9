/*
 * Shows a community timeline of tweets in a pull-to-refresh list, with a header of region name,
 * member count and tweet count, and lets the user vote, share, comment on, copy and delete posts.
 * The first page loads on every resume and on every pull-down refresh, using Integer.MAX_VALUE as
 * the last id; scrolling to the end requests the next page with the id of the last tweet received.
 * getShequTask flattens each tweet into a Map<String, String> in mListItems, and CommunityAdapter
 * renders those maps. The vote-info, comment-list and delete tasks edit or remove the entry at a
 * stored list position and then notify the adapter. The shared isPullDown flag decides whether a
 * timeline response replaces the list and adds sticky posts first, or only appends.
 */
package com.alteto.jiucai.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.AgreementActivity;
import com.alteto.jiucai.AwardActivity;
import com.alteto.jiucai.LargeImageActivity;
import com.alteto.jiucai.R;
import com.alteto.jiucai.RefreshableView;
import com.alteto.jiucai.RefreshableView.PullToRefreshListener;
import com.alteto.jiucai.SelectCountyActivity;
import com.alteto.jiucai.TweetDetailActivity;
import com.alteto.jiucai.TweetShareActivity;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.task.CreateCommentTask;
import com.alteto.jiucai.task.DeleteCommentTask;
import com.alteto.jiucai.task.LatestBrokerageTask;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.task.VoteTask;
import com.alteto.jiucai.util.BitmapUtil;
import com.alteto.jiucai.util.FileUtil;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.ImmUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

/**
 * The fragment is its own scroll, click and item-click listener, so onClick switches on the view
 * id to tell the region link, the comment send button and the two brokerage links apart.
 */
public class FragmentLocaleCommunity extends Fragment implements
		OnScrollListener, OnClickListener, OnItemClickListener {

	private Context mContext;
	private TextView quyu;// 区域
	private TextView changequyu;// 改变区域
	private TextView renshu;// 人数
	private TextView tieshu;// 贴数
	private ListView listView;
	/**
	 * Last visible list position, refreshed in onScroll and compared with the adapter count to
	 * decide when to load more.
	 */
	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount; // 当前窗口可见项总数
	private RefreshableView refreshableView;
	/**
	 * Sent as last_id. It starts at Integer.MAX_VALUE and is replaced by the tweet_id of the last
	 * tweet in each response's "tweets" array; an empty array leaves it unchanged.
	 */
	private int lastTweetID = Integer.MAX_VALUE;// 用于存储帖子中的一个ID，只不过此处是timeline中最后一个帖子的ID值，获取更多帖子是根据最后一个小于此值的帖子值查询
	/**
	 * Copied from the server's "more_flag" on each timeline response; load-more only fires while
	 * it equals 1.
	 */
	private int more_flag = 1;// 是否有更多的信息还没获取下来
	CommunityAdapter communityAdapter;
	List<Map<String, String>> mListItems;
	/**
	 * Set to true just before a load-more request and back to false at the end of the timeline
	 * response handler, so the many onScroll calls made while the end stays visible start only one
	 * request.
	 */
	private boolean isQuerying = false;
	private int tweetNum;// 社区帖子总量，默认未获取到值之前为0

	/**
	 * Sent as local_flag with every timeline request; onStart sets it before onResume starts the
	 * first load.
	 */
	String mLocalFlag;

	// 帖子的评论
	private LinearLayout layout_pl;
	private EditText editText_pl;
	private Button button_send_pl;

	/**
	 * Target of the comment panel, set by the row whose comment button was tapped and read by the
	 * send button.
	 */
	private String mCurrentTweetId;
	/**
	 * List index of the row being acted on; comment sending, the copy/delete dialog and the
	 * follow-up tasks use it to find the map to update.
	 */
	private int mCurrentPosition;
	private String mNickName;

	/**
	 * One flag shared by all timeline requests: true means replace the list, false means append.
	 * The response handler reads it when it runs, not when the request was sent.
	 */
	private boolean isPullDown = true;
	SessionManager mSessionManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity is cached here and used as the context for tasks, dialogs and the
		// adapter.
		mContext = getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the views inside are looked up later in initControl, once
		// getView() returns this view.
		View view = inflater.inflate(R.layout.fragment_bendi_shequ, null);
		return view;
	}

	// 读取本地标识参数，无参数时为"0"
	@Override
	public void onStart() {
		super.onStart();
		Bundle args = getArguments();
		if (args != null) {
			// A bundle without the "localflag" key yields null here, and that null is what gets
			// sent as local_flag.
			mLocalFlag = args.getString("localflag");
		} else {
			mLocalFlag = "0";
		}
	}

	/**
	 * 当Fragment绑定的Activity启动完成时调用 确保与Activity相关的View结构都存在，在这可以操作控件了
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must run first: it assigns every view field used below, including changequyu and
		// listView.
		initControl();

		mSessionManager = SessionManager.getInstance(mContext);
		changequyu.setOnClickListener(this);

		// The adapter holds this same list object, so later changes to mListItems show up after
		// notifyDataSetChanged.
		mListItems = new ArrayList<Map<String, String>>();
		communityAdapter = new CommunityAdapter(mContext, mListItems);
		listView.setAdapter(communityAdapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);

		refreshableView.setOnRefreshListener(
				new PullToRefreshListener() {
					@Override
					public void onRefresh() {
						// A refresh always starts from the top, so last_id is Integer.MAX_VALUE
						// rather than lastTweetID.
						new getShequTask(mContext).execute(String.valueOf(Integer.MAX_VALUE));
						isPullDown = true;
					}
				}, 0);

		LinearLayout brokerage = (LinearLayout) getView().findViewById(
				R.id.layout_brokerage);
		// Fills the brokerage strip in the header; its two links are wired to this fragment's
		// onClick just below.
		new LatestBrokerageTask(mContext, brokerage).execute();

		TextView txt_link_award = (TextView) brokerage
				.findViewById(R.id.txt_link_award);
		TextView txt_link_rule = (TextView) brokerage
				.findViewById(R.id.txt_link_rule);
		txt_link_award.setOnClickListener(this);
		txt_link_rule.setOnClickListener(this);
	}

	/**
	 * Binds the header, list, refresh container and comment panel from the inflated layout, and
	 * caches the user's nickname from the session profile as it is at this moment.
	 */
	private void initControl() {
		quyu = (TextView) getView().findViewById(R.id.textview_quyu);
		changequyu = (TextView) getView().findViewById(
				R.id.textview_changequyu);
		renshu = (TextView) getView().findViewById(R.id.textview_renshu);
		tieshu = (TextView) getView().findViewById(R.id.textview_jinritieshu);
		refreshableView = (RefreshableView) getView().findViewById(
				R.id.refreshableView);
		listView = (ListView) getView().findViewById(R.id.listView);
		layout_pl = (LinearLayout) getView().findViewById(R.id.layout_pl);
		editText_pl = (EditText) getView().findViewById(R.id.editText_pl);
		button_send_pl = (Button) getView().findViewById(R.id.button_send_pl);
		button_send_pl.setOnClickListener(this);

		SessionManager sessionManager = SessionManager
				.getInstance(getActivity());
		mNickName = sessionManager.getUserProfile().getNickname();
	}

	/**
	 * 当Activity中的onResume()方法被调用时调用
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName()); // 统计页面
		// Every resume reloads the first page, so coming back from any screen opened here shows
		// fresh counts, region name and tweets.
		new getShequTask(mContext).execute(String.valueOf(Integer.MAX_VALUE));
		isPullDown = true;
	}

	/**
	 * 当Activity中的onPause()方法被调用时调用
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		// Leaving the page closes an open comment panel and its keyboard so they are not still
		// showing on return.
		if(layout_pl.getVisibility() == View.VISIBLE){
			layout_pl.setVisibility(View.INVISIBLE);
			ImmUtil.hideSoftInput(getActivity());
		}
	}

	// 处理滚动操作
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// 最大的时候才允许处理滚动
		visibleLastIndex = listView.getLastVisiblePosition();

		// Load-more fires when the last visible row is the last item. Example: 20 items with
		// position 19 visible gives 19 + 1 == 20. With an empty list the last visible position is
		// -1 and the count is 0, so the first test also passes; the final "> 0" check stops that
		// case.
		if ((visibleLastIndex + 1 == communityAdapter.getCount())
				&& more_flag == 1 && !isQuerying && visibleLastIndex + 1 > 0) {
			// Set before execute so that scroll callbacks arriving before the response do not
			// start a second request.
			isQuerying = true;
			new getShequTask(mContext).execute(String.valueOf(lastTweetID));
			isPullDown = false;
			Log.v("msg", "load more");
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.textview_changequyu:// 改变区域
			TeslaUtil.gotoActivity(mContext, SelectCountyActivity.class);
			break;
		case R.id.button_send_pl:
			// Whitespace-only input counts as empty and shows a toast instead of sending.
			String comment = editText_pl.getText().toString().trim();
			if (TextUtils.isEmpty(comment)) {
				ToastUtil.show(mContext, R.string.lbl_empty_comment);
				return;
			}
			// The position and tweet id are copied into finals, so the success callback refreshes
			// the row that was commented on even if another row's comment button changes
			// mCurrentTweetId while the request runs.
			final int position = mCurrentPosition;
			final String tweetId = mCurrentTweetId;
			CreateCommentTask createTask = new CreateCommentTask(mContext,
					tweetId, "Tweet", comment, "") {
				@Override
				protected void childAfterSuccess(Response resp) {
					// After a comment is created, the row's first five comments and its count are
					// fetched again, and the panel is hidden only once that succeeds.
					new GetTweetPlListTask(mContext, position, tweetId)
							.execute();
					layout_pl.setVisibility(View.INVISIBLE);
				}
			};
			createTask.execute();

			// The input is cleared and the keyboard hidden straight away, without waiting for the
			// server's reply.
			editText_pl.setText("");
			ImmUtil.hideSoftInput(getActivity());

			break;
		case R.id.txt_link_rule:
			// The title is passed as a resource id converted to a string, together with the page
			// address the agreement screen should show.
			TeslaUtil.gotoActivity(mContext, AgreementActivity.class,
					"titleResId", String.valueOf(R.string.title_activity_award_rule),
					"url", "http://www.community.example/m/trades/award_rule.html");
			break;
		case R.id.txt_link_award:
			TeslaUtil.gotoActivity(mContext, AwardActivity.class);
			break;
		}

	}

	/****************************
	 * OnItemClickListener class
	 **************************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// 点击其他地方把输入框收起来
		if(layout_pl.getVisibility() == View.VISIBLE){
			// Tapping any row closes an open comment panel, which is how the user dismisses it
			// without sending.
			layout_pl.setVisibility(View.INVISIBLE);
			ImmUtil.hideSoftInput(getActivity());
		}
	}

	/****************************
	 * inner class define
	 *****************************/

	// 获取帖子列表
	private class getShequTask extends MyAsyncTask {

		public getShequTask(Context context) {
			super(context);
		}

		@Override
		protected void onBizSuccess(Response resp) {
			SessionManager sessionManager = SessionManager
					.getInstance(mContext);
			// The region name comes from the cached session profile, not from this response.
			quyu.setText(sessionManager.getUserProfile()
					.getRegionName());
			int usrNum = resp.getDataInt("user_number");
			tweetNum = resp.getDataInt("tweet_number");
			renshu.setText(String.valueOf(usrNum));
			tieshu.setText(String.valueOf(tweetNum));

			// Read on every response, so a refresh can also switch load-more back on or off.
			more_flag = resp.getDataInt("more_flag");
			if (isPullDown) {
				// On refresh the list is emptied and the pull-down animation stopped before any
				// rows are added, so sticky posts from "sticks" always come first and are only
				// added on refresh.
				mListItems.clear();
				refreshableView.finishRefreshing();
				// 取置顶贴列表，只有刷新时才清空置顶贴列表
				JSONArray topJsonArray = resp.getDataJSONArray("sticks");
				for (int i = 0; i < topJsonArray.size(); i++) {
					JSONObject jsonObject = topJsonArray.getJSONObject(i);

					Map<String, String> tweetIdMap = new HashMap<String, String>();

					tweetIdMap.put("portrait",
							jsonObject.getString("avatar_url"));
					tweetIdMap.put("nickname",
							jsonObject.getString("nickname"));
					tweetIdMap.put("content", jsonObject.getString("content"));
					tweetIdMap.put("images", jsonObject.getString("images"));
					tweetIdMap.put("time", jsonObject.getString("time"));
					tweetIdMap.put("up_count", String.valueOf(jsonObject
							.getIntValue("up_count")));
					tweetIdMap.put("share_count", String.valueOf(jsonObject
							.getIntValue("share_count")));
					tweetIdMap.put("comment_count", String.valueOf(jsonObject
							.getIntValue("comment_count")));
					tweetIdMap.put("tweet_id", String.valueOf(jsonObject
							.getIntValue("tweet_id")));
					tweetIdMap.put("owner_id", String.valueOf(jsonObject
							.getIntValue("owner_id")));
					// Vote and share flags are stored as "1"/"0", and the adapter compares them
					// with "1". mine_flag is stored as "true"/"false" and read with
					// Boolean.parseBoolean, so the two encodings must not be mixed.
					tweetIdMap.put("vote_flag", jsonObject
							.getBooleanValue("up_flag") ? "1" : "0");
					tweetIdMap.put("share_flag", jsonObject
							.getBooleanValue("share_flag") ? "1" : "0");
					tweetIdMap.put("voters", jsonObject.getString("voters"));
					tweetIdMap.put("sharers", jsonObject.getString("sharers"));
					// "zhiding" marks sticky posts with "1" and normal tweets with "0"; the
					// adapter reads it on every row, so every map needs this key.
					tweetIdMap.put("zhiding", "1");
					tweetIdMap.put("mine_flag",
							String.valueOf(jsonObject
									.getBooleanValue("mine_flag")));

					JSONArray commentArray = jsonObject
							.getJSONArray("comments");
					// Comments are flattened with an index suffix. Two comments produce
					// comment_id0 … comment_time0 and comment_id1 … comment_time1. The adapter
					// reads indices from 0 up to min(comment_count, 5) - 1.
					for (int j = 0; j < commentArray.size(); j++) {

						JSONObject commentObject = commentArray
								.getJSONObject(j);

						tweetIdMap.put("comment_id" + j, String.valueOf(commentObject
								.getIntValue("id")));
						tweetIdMap.put("comment_nickname" + j, commentObject.getString("nickname"));
						tweetIdMap.put(
								"comment_mine_flag" + j,
								String.valueOf(commentObject
										.getBooleanValue("mine_flag")));
						tweetIdMap.put("comment_content" + j, commentObject.getString("content"));
						tweetIdMap
								.put("comment_time" + j, commentObject.getString("time"));
					}

					mListItems.add(tweetIdMap);
				}
			}

			// Normal tweets go after the sticky posts on refresh, or after the existing rows on
			// load-more.
			JSONArray jsonArray = resp.getDataJSONArray("tweets");
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, String> tweetIdMap = new HashMap<String, String>();

				tweetIdMap.put("portrait", jsonObject.getString("avatar_url"));
				tweetIdMap.put("nickname", jsonObject.getString("nickname"));
				tweetIdMap.put("content", jsonObject.getString("content"));
				tweetIdMap.put("images", jsonObject.getString("images"));
				tweetIdMap.put("time", jsonObject.getString("time"));
				tweetIdMap.put("up_count", String.valueOf(jsonObject
						.getIntValue("up_count")));
				tweetIdMap.put("share_count", String.valueOf(jsonObject
						.getIntValue("share_count")));
				tweetIdMap.put("comment_count", String.valueOf(jsonObject
						.getIntValue("comment_count")));
				tweetIdMap.put("tweet_id", String.valueOf(jsonObject
						.getIntValue("tweet_id")));
				tweetIdMap
						.put("owner_id", String.valueOf(jsonObject
								.getIntValue("owner_id")));
				tweetIdMap.put("vote_flag", jsonObject.getBooleanValue("up_flag") ? "1" : "0");
				tweetIdMap.put("share_flag", jsonObject.getBooleanValue("share_flag") ? "1" : "0");
				tweetIdMap.put("voters", jsonObject.getString("voters"));
				tweetIdMap.put("sharers", jsonObject.getString("sharers"));
				tweetIdMap.put("zhiding", "0");
				tweetIdMap.put("mine_flag", String.valueOf(jsonObject.getBooleanValue("mine_flag")));

				JSONArray commentArray = jsonObject.getJSONArray("comments");
				for (int j = 0; j < commentArray.size(); j++) {
					JSONObject commentObject = commentArray.getJSONObject(j);

					tweetIdMap.put("comment_id" + j, String.valueOf(commentObject.getIntValue("id")));
					tweetIdMap.put("comment_nickname" + j, commentObject.getString("nickname"));
					tweetIdMap.put("comment_mine_flag" + j, String.valueOf(commentObject.getBooleanValue("mine_flag")));
					tweetIdMap.put("comment_content" + j, commentObject.getString("content"));
					tweetIdMap.put("comment_time" + j, commentObject.getString("time"));					
				}

				mListItems.add(tweetIdMap);

				// Only the last element of this page sets lastTweetID, which becomes the next
				// page's last_id.
				if ((jsonArray.size() - 1) == i) {
					lastTweetID = jsonObject.getIntValue("tweet_id");
				}
			}
			// The same list object is passed back in; notifyDataSetChanged makes the list redraw
			// from it.
			communityAdapter.setListItems(mListItems);
			communityAdapter.notifyDataSetChanged();

			// Cleared only after the new rows are in the adapter, so the onScroll check sees the
			// new count before another load-more can start.
			isQuerying = false;
		}

		@Override
		protected String doTask(String... params) {
			// Runs the HTTP post synchronously inside the task; params[0] is the last_id chosen by
			// the caller.
			Map<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("local_flag", mLocalFlag);
			dataMap.put("last_id", params[0]);
			String apiURL = "https://www.community.example/api/v1/tweets/timeline.json";
			
			return HttpUtil.postSync(apiURL, new Request(getActivity(), dataMap).getParams());
		}
	}

	/**
	 * Turns each flattened tweet map into a shequ_item row and wires that row's vote, share,
	 * comment, copy/delete and image buttons to the fragment's tasks and screens.
	 */
	public class CommunityAdapter extends BaseAdapter {
		/**
		 * Holder of the row most recently bound in getView. getCommentViewByNum reads from it, so
		 * that method gives the right views only while getView is binding a row.
		 */
		ViewHolder viewHolder = null;
		private List<Map<String, String>> listItems;// 数据集合
		private LayoutInflater layoutInflater;
		private Context context;// 运行上下文

		/**
		 * Maps comment index 0 to 4 onto the five comment slots of the current holder; any other
		 * number falls back to the first slot.
		 */
		public TextView getCommentViewByNum(int num) {
			TextView view = null;
			switch (num) {
			case 0:
				view = viewHolder.commentNum1;
				break;
			case 1:
				view = viewHolder.commentNum2;
				break;
			case 2:
				view = viewHolder.commentNum3;
				break;
			case 3:
				view = viewHolder.commentNum4;
				break;
			case 4:
				view = viewHolder.commentNum5;
				break;
			default:
				view = viewHolder.commentNum1;
				break;
			}

			return view;
		}

		public CommunityAdapter(Context context,
				List<Map<String, String>> listItems) {

			this.context = context;
			this.listItems = listItems;
			layoutInflater = LayoutInflater.from(context);// 创建视图容器并设置上下文
		}

		// 替换数据集合
		public void setListItems(List<Map<String, String>> list) {

			// Swaps the backing list reference; callers must still call notifyDataSetChanged.
			this.listItems = list;

		}

		@Override
		public int getCount() {

			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, so ids change when rows are inserted or removed.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int index = position;
			View view = null;
			// Without a recycled view, a new row is inflated and its holder stored in the tag;
			// otherwise the holder is taken from the tag. Because rows are recycled, every
			// visibility, text and listener below is set in both outcomes of each check, so
			// nothing from the previously shown tweet remains.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				view = layoutInflater.inflate(R.layout.shequ_item, null);// 获取布局对象
				viewHolder.zhidingImageView = (ImageView) view
						.findViewById(R.id.imageView_zhiding);
				viewHolder.commentLayout = (LinearLayout) view
						.findViewById(R.id.layout_comment);
				viewHolder.dianzanNum = (TextView) view
						.findViewById(R.id.textView_dianzan_num);
				viewHolder.shareNum = (TextView) view
						.findViewById(R.id.textView_share_num);
				viewHolder.commentNum = (TextView) view
						.findViewById(R.id.textView_discuss_num);
				viewHolder.imageGallery = (LinearLayout) view
						.findViewById(R.id.layout_image_gallery);
				viewHolder.nickName = (TextView) view
						.findViewById(R.id.textView_nickname);
				viewHolder.portrait = (ImageView) view
						.findViewById(R.id.imageView_portrait);
				viewHolder.timeLine = (TextView) view
						.findViewById(R.id.textView_timeline);
				viewHolder.tweetDetail = (TextView) view
						.findViewById(R.id.textView_tweet_detail);

				viewHolder.upListLayout = (LinearLayout) view
						.findViewById(R.id.layout_uplist);
				viewHolder.shareListLayout = (LinearLayout) view
						.findViewById(R.id.layout_sharelist);
				viewHolder.commentListLayout = (LinearLayout) view
						.findViewById(R.id.layout_commentlist);

				viewHolder.upLisTextView = (TextView) view
						.findViewById(R.id.textView_up_list);
				viewHolder.shareLisTextView = (TextView) view
						.findViewById(R.id.textView_share_list);

				viewHolder.commentNum1 = (TextView) view
						.findViewById(R.id.textView_comment_num1);
				viewHolder.commentNum2 = (TextView) view
						.findViewById(R.id.textView_comment_num2);
				viewHolder.commentNum3 = (TextView) view
						.findViewById(R.id.textView_comment_num3);
				viewHolder.commentNum4 = (TextView) view
						.findViewById(R.id.textView_comment_num4);
				viewHolder.commentNum5 = (TextView) view
						.findViewById(R.id.textView_comment_num5);

				viewHolder.commentMore = (TextView) view
						.findViewById(R.id.textView_comment_more);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}

			// This is the live map inside mListItems, so the vote callback's write to it changes
			// the list data directly.
			final Map<String, String> data = listItems.get(position);
			// The whole row view and its text view are captured for the share button, which
			// screenshots the row and uses the tweet text as the summary.
			final View shareView = view;
			final TextView shareTextView = viewHolder.tweetDetail;

			final boolean mineflag = Boolean.parseBoolean(data.get("mine_flag"));
			// 置顶标识
			if (data.get("zhiding").equals("1")) {
				viewHolder.zhidingImageView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.zhidingImageView.setVisibility(View.INVISIBLE);
			}

			// 赞扩散评论
			if (data.get("up_count").equals("0")
					&& data.get("share_count").equals("0")
					&& data.get("comment_count").equals("0")) {
				viewHolder.commentLayout.setVisibility(View.GONE);
			} else {
				viewHolder.commentLayout.setVisibility(View.VISIBLE);
			}

			// A zero count shows the plain label instead of the number.
			if (data.get("up_count").equals("0")) {
				viewHolder.dianzanNum.setText("赞");
			} else {
				viewHolder.dianzanNum.setText(data.get("up_count"));
			}

			if (data.get("share_count").equals("0")) {
				viewHolder.shareNum.setText("扩散");
			} else {
				viewHolder.shareNum.setText(data.get("share_count"));
			}

			// 昵称
			viewHolder.nickName.setText(data.get("nickname"));
			// 时间
			viewHolder.timeLine.setText("/" + data.get("time"));
			// 帖子内容
			viewHolder.tweetDetail.setText(data.get("content"));

			final String tweetId = data.get("tweet_id");

			// The tag remembers the current vote state as "1"/"0"; the click handler reads it to
			// choose the opposite vote type.
			if ("1".equals(data.get("vote_flag"))) {
				viewHolder.dianzanNum.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_act_prize, 0, 0, 0);
				viewHolder.dianzanNum.setTag("1");
			} else {
				viewHolder.dianzanNum.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_act_prize_gray, 0, 0, 0);
				viewHolder.dianzanNum.setTag("0");
			}

			if ("1".equals(data.get("share_flag"))) {
				viewHolder.shareNum.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_act_spread, 0, 0, 0);
				viewHolder.shareNum.setTag("1");
			} else {
				viewHolder.shareNum.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_act_spread_gray, 0, 0, 0);
				viewHolder.shareNum.setTag("0");
			}

			String imageUrls = data.get("images");// 图片地址
			/************************ 图片控件赋值开始 ****************************************/
			viewHolder.imageGallery.removeAllViews();
			// Image URLs are separated by ";", so "a;b;c" yields three image views; an empty
			// string adds none.
			if (!imageUrls.isEmpty()) {
				String[] strImageUrls = imageUrls.split(";");// 分割画来的图片URL
				for (int k = 0, l = strImageUrls.length; k < l; k++) {
					ImageView addimageView = new ImageView(context);
					int margin = 10;

					// Each thumbnail is a quarter of the comment panel's width after subtracting
					// 100, and 180 high. Example: a panel 500 wide gives (500 - 100) / 4 = 100.
					int imageWidth = (layout_pl.getWidth() - 100) / 4;
					final android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
							imageWidth, 180);

					lp.setMargins(0, margin, margin, margin);

					addimageView.setScaleType(ScaleType.FIT_XY);
					addimageView.setLayoutParams(lp);
					addimageView.requestLayout();
					BitmapUtil.loadImageFromUrl(context, strImageUrls[k], addimageView);

					// The URL is stored in the tag so the click handler can open the large image
					// screen for exactly this image.
					addimageView.setTag(strImageUrls[k]);
					addimageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							TeslaUtil
									.gotoActivity(mContext, LargeImageActivity.class,
											"imageUrl", v.getTag()
													.toString());
						}
					});
					viewHolder.imageGallery.addView(addimageView,
							viewHolder.imageGallery.getChildCount());
				}
			}

			// 赞列表
			String voters = data.get("voters");
			// Voter names are comma-separated. The emptiness test is on the raw string because
			// "".split(",") still returns one empty element.
			String[] votersArray = voters.split(",");
			if (voters.isEmpty()) {
				viewHolder.upListLayout.setVisibility(View.GONE);
			} else {
				viewHolder.upListLayout.setVisibility(View.VISIBLE);
				// Up to five names are joined with commas. With more, the first five are shown
				// followed by the total: seven voters show five names and the count 7.
				if (votersArray.length <= 5) {
					String showZanList = votersArray[0];
					for (int i = 1; i < votersArray.length; ++i) {
						showZanList += ",";
						showZanList += votersArray[i];
					}
					viewHolder.upLisTextView.setText(showZanList);
				} else {
					String showZanList = votersArray[0] + "," + votersArray[1]
							+ "," + votersArray[2] + "," + votersArray[3] + ","
							+ votersArray[4] + "等" + votersArray.length + "人";
					viewHolder.upLisTextView.setText(showZanList);
				}
			}

			// 扩散列表
			String sharers = data.get("sharers");
			// Sharers follow the same rules as voters: an empty string hides the block, five or
			// fewer are listed in full, and longer lists are cut to five names plus the total.
			String[] sharersArray = sharers.split(",");
			if (sharers.isEmpty()) {
				viewHolder.shareListLayout.setVisibility(View.GONE);
			} else {
				viewHolder.shareListLayout.setVisibility(View.VISIBLE);

				if (sharersArray.length <= 5) {
					String showShareList = sharersArray[0];
					for (int i = 1; i < sharersArray.length; ++i) {
						showShareList += ",";
						showShareList += sharersArray[i];
					}
					viewHolder.shareLisTextView.setText(showShareList);
				} else {
					String showShareList = sharersArray[0] + ","
							+ sharersArray[1] + "," + sharersArray[2] + ","
							+ sharersArray[3] + "," + sharersArray[4] + "等"
							+ sharersArray.length + "人";
					viewHolder.shareLisTextView.setText(showShareList);
				}
			}

			// 评论
			int comment_count = Integer.parseInt(data.get("comment_count"));
			if (comment_count != 0) {
				viewHolder.commentNum.setText(data.get("comment_count"));
				viewHolder.commentListLayout.setVisibility(View.VISIBLE);
				// More than five comments fills all five slots and shows a "view all" link with
				// the full count that opens the tweet detail screen.
				if (comment_count > 5) {
					for (int i = 0; i < 5; ++i) {
						getCommentViewByNum(i).setVisibility(View.VISIBLE);

						final String nickName = data.get("comment_nickname" + i);
						final String comment = data.get("comment_content" + i);
						final boolean mine_flag = Boolean.parseBoolean(data
								.get("comment_mine_flag" + i));
						final String commentId = data.get("comment_id" + i);

						getCommentViewByNum(i).setText(
								nickName + ":" + comment);
						colorCommentText(nickName, comment,
								getCommentViewByNum(i));

						getCommentViewByNum(i)
								.setOnLongClickListener(
										new OnLongClickListener() {

											@Override
											public boolean onLongClick(View v) {
												// A long press records the row and opens the copy
												// dialog with this comment's own owner flag and id,
												// so delete removes the comment rather than the
												// tweet.
												mCurrentPosition = index;
												showDialog(comment, mine_flag,
														tweetId, commentId,
														mCurrentPosition);
												return false;
											}
										});
					}
					viewHolder.commentMore.setVisibility(View.VISIBLE);
					viewHolder.commentMore.setText("查看全部" + comment_count
							+ "条评论...");
					viewHolder.commentMore.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							TeslaUtil.gotoActivity(mContext,
									TweetDetailActivity.class,
									"tweetId", tweetId);
						}
					});
				} else {
					// At five or fewer, only comment_count slots are filled and the rest hidden.
					// Example: a count of 3 shows slots 0 to 2, hides 3 and 4, and hides the "view
					// all" link.
					for (int i = 0; i < comment_count; ++i) {
						getCommentViewByNum(i).setVisibility(View.VISIBLE);

						final String nickName = data.get("comment_nickname" + i);
						final String comment = data.get("comment_content" + i);
						final boolean mine_flag = Boolean.parseBoolean(data.get("comment_mine_flag" + i));
						final String commentId = data.get("comment_id" + i);

						getCommentViewByNum(i).setText(nickName + ":" + comment);
						colorCommentText(nickName, comment,
								getCommentViewByNum(i));

						getCommentViewByNum(i)
								.setOnLongClickListener(
										new OnLongClickListener() {

											@Override
											public boolean onLongClick(View v) {
												mCurrentPosition = index;
												showDialog(comment, mine_flag,
														tweetId, commentId,
														mCurrentPosition);
												return false;
											}
										});
					}

					for (int i = comment_count; i < 5; ++i) {
						getCommentViewByNum(i).setVisibility(View.GONE);
					}
					viewHolder.commentMore.setVisibility(View.GONE);
				}
			} else {
				// With no comments the list is hidden and the counter shows its label instead of a
				// number.
				viewHolder.commentListLayout.setVisibility(View.GONE);
				viewHolder.commentNum.setText("评论");
			}

			// 使用FinalBitmap加载图片
			if (!TextUtils.isEmpty(data.get("portrait"))) {
				FinalBitmap fb = FinalBitmap.create(context);
				fb.configLoadingImage(R.drawable.ic_busy);
				fb.display(viewHolder.portrait, data.get("portrait"));
			} else {
				viewHolder.portrait.setImageResource(R.drawable.ic_portrait);
			}

			viewHolder.dianzanNum.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {

					// Tag "1", already voted, sends "0" to remove the vote; anything else sends
					// "1".
					final String voteType = "1".equals(v.getTag().toString()) ? "0"
							: "1";
					VoteTask vote = new VoteTask(context, tweetId,
							"Tweet", voteType,
							"up", v) {

						@Override
						protected void childAfterSuccess(Response resp) {
							// After the vote succeeds, the map's vote_flag is updated at once,
							// then the row's counts, flags and voter/sharer lists are fetched
							// again for this index without a progress indicator.
							data.put("vote_flag",
									voteType);

							GetTweetUpShareInfoTask getTask = new GetTweetUpShareInfoTask(
									CommunityAdapter.this.context, false, index, tweetId);
							getTask.execute();
						}

					};

					vote.execute();
				}

			});

			viewHolder.shareNum.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Sharing screenshots the bound row, stamps the watermark text on it and saves
					// it to a temporary PNG. The share screen then receives that file path, a
					// title built from the user's nickname and the tweet text as summary.
					Bitmap tweetBitmap = BitmapUtil.screenShot(shareView);
					tweetBitmap = BitmapUtil.pressWaterMark(tweetBitmap,
							getString(R.string.lbl_watermark));
					File file = FileUtil.getTmpPngFile(context);
					FileUtil.saveBitmap(tweetBitmap, file);

					String title = mSessionManager.getUserProfile()
							.getNickname() + "分享了一条韭菜帖子";
					String summary = shareTextView.getText().toString();
					TeslaUtil.gotoActivity(mContext, TweetShareActivity.class,
							"tweetId", tweetId,
							"filePath", file.getPath(), "title",
							title, "summary", summary);
				}
			});

			viewHolder.commentNum.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The comment button only records which tweet and row to target and opens the
					// panel with the keyboard; sending happens in the fragment's onClick.
					mCurrentTweetId = tweetId;
					mCurrentPosition = index;
					layout_pl.setVisibility(View.VISIBLE);
					ImmUtil.showSoftInput(getActivity(), editText_pl);
				}
			});

			viewHolder.tweetDetail.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							mCurrentPosition = index;
							// An empty commentId tells showDialog that the tweet itself is
							// targeted, so its delete option removes the whole row.
							showDialog(((TextView)v).getText().toString(), mineflag, tweetId, "", mCurrentPosition);
							return false;
						}
					});
			
			viewHolder.tweetDetail.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A plain tap on the tweet text opens the detail screen for this tweet.
					TeslaUtil.gotoActivity(mContext, TweetDetailActivity.class,
							"tweetId", tweetId);			
				}
			});
			return view;
		}

		/****************************
		 * inner class define
		 *****************************/
		public final class ViewHolder {
			ImageView zhidingImageView;
			LinearLayout commentLayout;
			TextView dianzanNum;
			TextView shareNum;
			TextView commentNum;
			ImageView portrait;
			TextView nickName;
			TextView timeLine;
			TextView tweetDetail;
			LinearLayout imageGallery;
			LinearLayout upListLayout;
			LinearLayout shareListLayout;
			LinearLayout commentListLayout;

			TextView upLisTextView;
			TextView shareLisTextView;

			TextView commentNum1;
			TextView commentNum2;
			TextView commentNum3;
			TextView commentNum4;
			TextView commentNum5;
			TextView commentMore;
		}
	}

	/**
	 * 对帖子的评论内容进行颜色标记
	 * 
	 * */
	public void colorCommentText(String nickName, String comment,
			TextView textView) {
		// Expects the view's text to be exactly nickName + ":" + comment. Example: "Li" and "ok"
		// give "Li:ok" (length 5); the nickname color covers 0 to 2 and the comment color covers 2
		// to 5, colon included. Other text lengths would put the spans out of range.
		SpannableStringBuilder span = new SpannableStringBuilder(textView
				.getText().toString());
		ForegroundColorSpan nickNameSpan = new ForegroundColorSpan(
				getResources().getColor(R.color.gy_blue));
		ForegroundColorSpan commentSpan = new ForegroundColorSpan(
				getResources().getColor(R.color.gy_text));

		span.setSpan(nickNameSpan, 0, nickName.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		span.setSpan(commentSpan, nickName.length(), nickName.length()
				+ comment.length() + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		textView.setText(span);
	}

	/**
	 * 复制文本弹出框
	 * 
	 * */
	public void showDialog(final String copyString, final boolean mineflag, final String tweetId, 
			final String commentId, final int position) {
		// Owners get copy and delete, others only copy. Item 0 always copies. For owners, the
		// other item deletes the tweet when commentId is empty; otherwise it deletes the comment
		// and then reloads the row's first five comments.
		if (mineflag) {
			Dialog copyDialog;
			copyDialog = new AlertDialog.Builder(mContext,
					AlertDialog.THEME_HOLO_LIGHT).setItems(
					new String[] { "复制", "删除" }, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == 0){
								copy(copyString, mContext);
								ToastUtil.show(mContext, "文本已复制到粘贴板");
								return;
							}
							
							if(commentId.isEmpty()){
								new TweetDeleteTask(mContext, position, tweetId).execute();
							}else{
								new DeleteCommentTask(mContext, commentId) {

									@Override
									protected void childAfterSuccess(
											Response resp) {
										new GetTweetPlListTask(mContext, position, tweetId).execute();
									}
								}.execute();
							}
						}
					}).create();

			copyDialog.show();
		} else {
			Dialog copyDialog;
			copyDialog = new AlertDialog.Builder(mContext,
					AlertDialog.THEME_HOLO_LIGHT).setItems(new String[] { "复制" },
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							copy(copyString, mContext);
							ToastUtil.show(mContext, "文本已复制到粘贴板");
						}
					}).create();

			copyDialog.show();
		}
	}

	public static void copy(String content, Context context) {
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(
				Context.CLIPBOARD_SERVICE);
		// Uses the android.text ClipboardManager and copies the trimmed text.
		cmb.setText(content.trim());
	}

	/**
	 * Posts tweet_id to the query-info API and, on success, overwrites the counts, the vote and
	 * share flags (turned back into "1"/"0") and the voter and sharer lists of the map at
	 * mPosition. It depends on mPosition still indexing the same tweet when the reply arrives.
	 */
	class GetTweetUpShareInfoTask extends MyAsyncTask {
		Boolean mOnlyCount = true;
		private int mPosition;
		private String mTweetId;

		public GetTweetUpShareInfoTask(Context context, Boolean showProgress,
				int index, String tweetId) {
			super(context, showProgress);
			mPosition = index;
			mTweetId = tweetId;
		}

		@Override
		protected void onBizSuccess(Response resp) {
			// The map is taken from the fragment's list, not the adapter's, which works because
			// both refer to the same list object.
			Map<String, String> modifyTweet = FragmentLocaleCommunity.this.mListItems
					.get(mPosition);
			modifyTweet.put("comment_count",
					String.valueOf(resp.getDataInt("comment_count")));
			modifyTweet.put("up_count",
					String.valueOf(resp.getDataInt("up_count")));
			modifyTweet.put("share_count",
					String.valueOf(resp.getDataInt("share_count")));
			modifyTweet.put(
					"vote_flag",
					String.valueOf(resp
							.getDataBoolean("up_flag") ? "1" : "0"));
			modifyTweet.put(
					"share_flag",
					String.valueOf(resp.getDataBoolean("share_flag")
							? "1" : "0"));

			modifyTweet.put("voters", resp.getDataString("voters"));
			modifyTweet.put("sharers", resp.getDataString("sharers"));
			
			mListItems.remove(mPosition);
			mListItems.add(mPosition, modifyTweet);

			communityAdapter.setListItems(mListItems);
			communityAdapter.notifyDataSetChanged();
		}

		@Override
		protected String doTask(String... params) {

			String apiURL = "https://www.community.example/api/v1/tweets/query_info.json";

			return HttpUtil.postSync(apiURL, new Request(mContext,
					"tweet_id", mTweetId).getParams());
		}
	}

	/**
	 * Posts tweet_id to the delete API and, on success, removes the row at the stored position; no
	 * progress indicator is shown.
	 */
	class TweetDeleteTask extends MyAsyncTask {
		private int mPosition;
		private String mTweetId;

		public TweetDeleteTask(Context context, int position, String tweetId) {
			super(context, false);
			mPosition = position;
			mTweetId = tweetId;
		}

		@Override
		protected void onBizSuccess(Response resp) {
			mListItems.remove(mPosition);
			communityAdapter.setListItems(mListItems);
			communityAdapter.notifyDataSetChanged();
		}

		@Override
		protected String doTask(String... params) {

			String apiURL = "https://www.community.example/api/v1/tweets/delete.json";

			return HttpUtil.postSync(apiURL, new Request(getActivity(),
					"tweet_id", mTweetId).getParams());
		}

	}

	/**
	 * Fetches up to five comments for one tweet and writes "count" and the flattened comment keys
	 * into that row's map. Older keys with higher indices stay in the map, but after a deletion
	 * from 3 to 2 the adapter reads only indices 0 and 1.
	 */
	class GetTweetPlListTask extends MyAsyncTask {
		private int mPosition;
		private String mTweetId;

		public GetTweetPlListTask(Context context, int index, String tweetId) {
			super(context, false);
			mPosition = index;
			mTweetId = tweetId;
		}

		@Override
		protected void onBizSuccess(Response resp) {
			Map<String, String> modifyTweet = FragmentLocaleCommunity.this.mListItems
					.get(mPosition);
			modifyTweet.put("comment_count",
					String.valueOf(resp.getDataInt("count")));
	
			JSONArray plJsonArray = resp.getDataJSONArray("comments");
			for (int j = 0; j < plJsonArray.size(); j++) {
				JSONObject commentObject = plJsonArray.getJSONObject(j);
				// The id is stored with getString here but with String.valueOf of an int in the
				// timeline handler; both come out as the same decimal text when the server sends a
				// number.
				modifyTweet.put("comment_id" + j, commentObject.getString("id"));
				modifyTweet.put("comment_nickname" + j, commentObject.getString("nickname"));
				modifyTweet.put("comment_mine_flag" + j, String.valueOf(commentObject.getBooleanValue("mine_flag")));
				modifyTweet.put("comment_content" + j, commentObject.getString("content"));
				modifyTweet.put("comment_time" + j, commentObject.getString("time"));
			}

			mListItems.remove(mPosition);
			mListItems.add(mPosition, modifyTweet);

			communityAdapter.setListItems(mListItems);
			communityAdapter.notifyDataSetChanged();
		}

		@Override
		protected String doTask(String... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("commentable_id",
					mTweetId);
			map.put("commentable_type", "Tweet");
			// Asks for five comments, matching the five comment slots a row can show.
			map.put("number", "5");

			String apiURL = "https://www.community.example/api/v1/comments/list.json";

			return HttpUtil.postSync(apiURL,
					new Request(mContext, map).getParams());
		}
	}

}
