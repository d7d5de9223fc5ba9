/*
 * Fetches the latest news items from a remote JSON endpoint and lists them, opening a web view and
 * posting a read request when an item is tapped. onActivityCreated hides the list and, if the
 * network is available, starts LatestRssItemTask; its success callback rebuilds the shared
 * mListItems, attaches a new adapter and swaps the loading text for the list. The adapter reads
 * mListItems directly, so the list shows whatever that field holds at draw time. onResume and
 * onPause pair analytics page start/end calls with LockPatternUtils checkLock and
 * refreshLockedTime(false).
 */
package com.alteto.jiucai.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.R;
import com.alteto.jiucai.ShowWebviewActivity;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentHotNews extends Fragment {
    private Context mContext;
    MySimpleAdapter adapter;
    /**
     * Each map holds id, title, url, time and channel strings; written only by onBizSuccess and
     * read by MySimpleAdapter.
     */
    List<Map<String, String>> mListItems = new ArrayList<Map<String, String>>();
    ListView mListView;
    TextView txtNewsLoading;

    public FragmentHotNews() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_hot_news, container, false);
    	return rootView;
    }


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = this.getActivity();
		mListView = (ListView) getView().findViewById(R.id.listview_hotnews);
		// The list stays hidden until the first successful load, leaving the loading text visible.
		mListView.setVisibility(View.GONE);
		txtNewsLoading = (TextView) getView().findViewById(R.id.txt_news_loading);
		if (TeslaUtil.isNetworkAvailable(mContext)) {
			new LatestRssItemTask(getActivity()).execute();
		} else {
			// Offline, no request is sent and the loading text is replaced by the network error
			// label.
			txtNewsLoading.setText(R.string.lbl_bad_networking);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Uses the class name as the page name so the onPause end call matches this start call.
		MobclickAgent.onPageStart(this.getClass().getName());
		new LockPatternUtils(this.getActivity()).checkLock();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		new LockPatternUtils(this.getActivity()).refreshLockedTime(false);
	}

	class LatestRssItemTask extends MyAsyncTask {
		public LatestRssItemTask(Context context) {
			super(context);
		}
		protected String doTask(String... params) {
        	// Request is built with key number and value 30, which is sent as the post parameters.
        	return HttpUtil.postSync("https://www.rss-host.example/api/v1/rss/latest.json"
        			, new Request(mContext,"number","30").getParams());
		}
		protected void onBizSuccess(Response rsp) {
			// Clearing first keeps a repeated successful load from appending duplicate items.
			mListItems.clear();
			JSONArray itemArray = rsp.getDataJSONArray("rss");
			for (int index = 0; index<itemArray.size(); index++) {
				JSONObject itemJSONObject = itemArray.getJSONObject(index);
				Map<String, String> itemMap = new HashMap<String, String>();
				itemMap.put("id", itemJSONObject.getString("id"));
				itemMap.put("title", itemJSONObject.getString("title"));
				itemMap.put("url", itemJSONObject.getString("url"));
				itemMap.put("time", itemJSONObject.getString("time"));
				itemMap.put("channel", itemJSONObject.getString("channel"));
				mListItems.add(itemMap);
			}
			// A new adapter is attached on each success rather than notifying an existing one.
			mListView.setAdapter(new MySimpleAdapter(mContext));
			mListView.setVisibility(View.VISIBLE);
			FragmentHotNews.this.txtNewsLoading.setVisibility(View.GONE);
			// An empty result still shows the (empty) list and hides the loading text, adding only
			// a toast.
			if (mListItems.size() == 0) {
				ToastUtil.show(mContext,"无最新的股票资讯");
			}
		}
	}

	class ReadRssItemTask extends MyAsyncTask {
		String rssItemId;
		public ReadRssItemTask(Context context, String rssItemId) {
			super(context, false);
			this.rssItemId = rssItemId;
		}
		protected String doTask(String... params) {
        	// Sends the tapped item's id; nothing overrides onBizSuccess here, so the reply is not
        	// used by this class.
        	return HttpUtil.postSync("https://www.rss-host.example/api/v1/rss/read.json"
        			, new Request(mContext,"id",rssItemId).getParams());
		}
	}

	//------------- 以下为ListView Adapter -------------- 
	class MySimpleAdapter extends BaseAdapter {
		Context mContext;
		public MySimpleAdapter(Context context) {
			mContext = context;
		}
		public int getCount() {
			return mListItems.size();
		}
		public Object getItem(int position) {
			return mListItems.get(position);
		}
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// Inflated with a null parent, so the row does not pick up the list's layout
				// params.
				convertView = getActivity().getLayoutInflater().inflate(
						android.R.layout.simple_list_item_2, null);
				holder.text1 = (TextView) convertView
						.findViewById(android.R.id.text1);
				// Text styling is applied only when a row is created; recycled rows keep it.
				holder.text1.setTextSize(16);
				holder.text1.setSingleLine(true);
				holder.text1.setEllipsize(TextUtils.TruncateAt.END);
				holder.text2 = (TextView) convertView
						.findViewById(android.R.id.text2);
				holder.text2.setTextColor(FragmentHotNews.this.getResources().getColor(R.color.gy_text));
				holder.text2.setTextSize(12);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Map<String, String> itemMap = mListItems.get(position);
			holder.text1.setText(itemMap.get("title"));
			// The second line is channel, a tab, then time; a null value from getString prints as
			// "null" through string concatenation.
			holder.text2.setText(itemMap.get("channel") + "\t" +itemMap.get("time"));
			
			// Values are copied into finals so the listener uses this position's item; the
			// listener is reset on every bind, so a recycled row never opens its previous item.
			final String rssId = itemMap.get("id");
			final String rssTitle = itemMap.get("title");
			final String rssUrl = itemMap.get("url");
			convertView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
			    	// The read request runs asynchronously and is not awaited before the web view
			    	// activity starts with the item's url and title.
			    	new ReadRssItemTask(mContext, rssId).execute();
					TeslaUtil.gotoActivity(mContext, ShowWebviewActivity.class, "rssUrl", rssUrl, "title", rssTitle);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView text1;
			TextView text2;
		}
	}
}
