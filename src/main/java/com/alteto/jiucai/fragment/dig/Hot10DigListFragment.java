/*
 * Shows the ten newest hot digs as a list, each row marked with whether its stock is in the user's
 * watch list and carrying a button to add or remove it. When the activity is created, refreshMine
 * fills mListMine from GetStockMineTask, while GetHot10Task posts to the hot10 endpoint, turns the
 * returned digs array into mListData, a list of maps, and installs a new Hot10DigListAdapter over
 * it. The adapter reads mListData and mListMine on every row bind, and a row's toggle button
 * updates mListMine after AddDeleteStockMineTask reports success. Tapping a row opens
 * DigDetailActivity with that row's dig id.
 */
package com.alteto.jiucai.fragment.dig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.DigDetailActivity;
import com.alteto.jiucai.R;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.task.AddDeleteStockMineTask;
import com.alteto.jiucai.task.GetStockMineTask;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description：新晋十大
 */
public class Hot10DigListFragment extends Fragment {
	private static Hot10DigListFragment instance;
	private static Context mContext;
	LinearLayout mLayoutList;
	LayoutInflater mInflater;
	ListView mListView;
	List<Map<String, Object>> mListData;
	List<String> mListMine = new ArrayList<String>();
	SessionManager mSessionMgr = SessionManager.getInstance(getActivity());
	
	/**
	 * Returns the same fragment on every call once it exists; only the static context is replaced,
	 * and every task, adapter and navigation in this class uses that context.
	 */
	public static Hot10DigListFragment newInstance(Context context) {
		if (instance == null) {
			instance = new Hot10DigListFragment();
		}
		mContext = context;

		return instance;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_hot10_dig_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mLayoutList = (LinearLayout) this.getView().findViewById(R.id.layout_list);
		mInflater = LayoutInflater.from(getActivity());
		// 新晋十大
		mListView = (ListView) this.getView().findViewById(R.id.listView1);
		// The position indexes straight into mListData, which is assigned before the adapter is
		// set, so rows exist only once the data does; dig_id was stored as an Integer and is
		// turned into a string for the extra.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String digId = mListData.get(position).get("digId").toString();
				
				TeslaUtil.gotoActivity(mContext, DigDetailActivity.class, "digId", digId);
			}
		});
		// The watch list and the hot-ten list load in parallel; if the watch list arrives later,
		// rows already drawn are redrawn then.
		refreshMine();
		new GetHot10Task(mContext).execute(new String[] {});
	}
	
	/**
	 * @方法： refreshMine
	 * @函数功能：更新自选池
	 */
	private void refreshMine() {
		new GetStockMineTask(mContext) {
			@Override
			protected void onBizSuccess(Response resp) {
				// Clearing first makes mListMine mirror the server's favs array, so codes no
				// longer returned drop out; invalidateViews then redraws the visible rows so their
				// plus or minus icons follow the new list without replacing the adapter.
				mListMine.clear();
				JSONArray jsonArray = resp.getDataJSONArray("favs");
				for(int i = 0; i < jsonArray.size(); i++) {
					mListMine.add(jsonArray.getJSONObject(i).getString("code"));
				}
				mListView.invalidateViews();
			}
		}.execute(new String[] {});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
		
		LockPatternUtils lockPatternUtils = new LockPatternUtils(getActivity());
		lockPatternUtils.checkLock();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		
		LockPatternUtils lockPatternUtils = new LockPatternUtils(getActivity());
		lockPatternUtils.refreshLockedTime(false);
	}
	
	class GetHot10Task extends MyAsyncTask {
		public GetHot10Task(Context context) {
			super(context);
		}

		@Override
		protected String doTask(String... params) {
			// Posts synchronously with the common parameters built by Request and returns the raw
			// body; nothing passed to execute is read here.
			return HttpUtil.postSync("http://www.app-server.example/api/v1/digs/hot10.json",
					new Request(mContext).getParams());
		}

		@Override
		protected void onBizSuccess(Response resp) {
			// A fresh list is built and a new adapter installed, rather than refilling the list
			// under the existing adapter. digId and diggerCount are stored as Integer objects and
			// digFlag as a Boolean; the other fields are strings.
			JSONArray jsonArray = resp.getDataJSONArray("digs");
			
			mListData = new ArrayList<Map<String, Object>>();			
			for(int i = 0; i < jsonArray.size(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				Map<String, Object> itemData = new HashMap<String, Object>();
				itemData.put("digId", json.getInteger("dig_id"));
				itemData.put("stkCode", json.getString("stk_code"));
				itemData.put("stkName", json.getString("stk_name"));
				itemData.put("mineCount", json.getString("mine_count"));
				itemData.put("shareCount", json.getString("share_count"));
				itemData.put("plCount", json.getString("pl_count"));
				itemData.put("diggers", json.getString("diggers"));
				itemData.put("diggerCount", json.getInteger("digger_count"));
				itemData.put("digFlag", json.getBoolean("dig_flag"));
				mListData.add(itemData);
			}

			mListView.setAdapter(new Hot10DigListAdapter(mContext));
		}
	}
	
	class Hot10DigListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public Hot10DigListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		/**
		 * Every row reports id 0; rows are identified by position throughout, as in the item click
		 * handler.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;

			// The row layout is inflated and its views looked up once per new row view and cached
			// in its tag, so a recycled view only has its fields refilled.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.widget_dig_hot10, null);
				viewHolder.txtDigSequence = (TextView) convertView.findViewById(R.id.txt_dig_sequence);
				viewHolder.txtDigCode = (TextView) convertView.findViewById(R.id.txt_dig_code);
				viewHolder.txtDigName = (TextView) convertView.findViewById(R.id.txt_dig_name);
				viewHolder.txtDigMineCount = (TextView) convertView.findViewById(R.id.txt_dig_mine_count);
				viewHolder.txtDigShareCount = (TextView) convertView.findViewById(R.id.txt_dig_share_count);
				viewHolder.txtDigPlCount = (TextView) convertView.findViewById(R.id.txt_dig_pl_count);
				viewHolder.txtDiggers = (TextView) convertView.findViewById(R.id.txt_diggers);
				viewHolder.txtDiggerCount = (TextView) convertView.findViewById(R.id.txt_digger_count);
				viewHolder.btnDigMine = (ImageView) convertView.findViewById(R.id.btn_dig_mine);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Map<String, Object> data = mListData.get(position);
			
			final String stkCode = data.get("stkCode").toString();
			// The sequence is one-based: position 0 shows No.1.
			viewHolder.txtDigSequence.setText("No." + (position + 1));
			// Only the displayed code drops its first two characters, e.g. SZ000712 shows as
			// 000712; the full code is what mListMine is checked against and what the task sends.
			// A code shorter than two characters throws here.
			viewHolder.txtDigCode.setText(stkCode.substring(2));
			viewHolder.txtDigName.setText(data.get("stkName").toString());
			viewHolder.txtDigMineCount.setText(data.get("mineCount").toString());
			viewHolder.txtDigShareCount.setText(data.get("shareCount").toString());
			viewHolder.txtDigPlCount.setText(data.get("plCount").toString());
			viewHolder.txtDiggers.setText(data.get("diggers").toString());
			viewHolder.txtDiggerCount.setText("等" + data.get("diggerCount") + "人");
			
			// Both branches set the icon because a recycled view may still show the icon of
			// another stock.
			if(mListMine.contains(stkCode)) {
				viewHolder.btnDigMine.setImageResource(R.drawable.ic_zhibiao_minus);
			} else {
				viewHolder.btnDigMine.setImageResource(R.drawable.ic_zhibiao_plus);
			}
			
			// A new listener is attached on every bind so it captures this row's stkCode rather
			// than the one the recycled view showed before.
			viewHolder.btnDigMine.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// Disabling the button prevents a second toggle while the request is in
					// flight; it is re-enabled once the request ends, whether it succeeded or not.
					v.setEnabled(false);
					// Membership at tap time chooses the request, add when absent and delete when
					// present, and this captured value also decides the icon and list change on
					// success, even if mListMine changed meanwhile.
					final boolean mineFlag = mListMine.contains(stkCode);
					
					new AddDeleteStockMineTask(mContext, !mineFlag, null) {
						@Override
						protected void childAfterSuccess(Response resp) {
							// The icon and mListMine are changed only in this success callback,
							// not when the tap happens.
							if(mineFlag) {
								((ImageView) v).setImageResource(R.drawable.ic_zhibiao_plus);
								mListMine.remove(stkCode);
							} else {
								((ImageView) v).setImageResource(R.drawable.ic_zhibiao_minus);
								mListMine.add(stkCode);
							}							
						}

						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							v.setEnabled(true);
						}
					}.execute(new String[] {stkCode});		
				}
			});
			
			return convertView;
		}

		/**
		 * Holds one row's views so binding avoids repeated findViewById calls; the fields are
		 * filled once per inflated row.
		 */
		public final class ViewHolder {
			TextView txtDigSequence;
			TextView txtDigCode;
			TextView txtDigName;
			TextView txtDigMineCount;
			TextView txtDigShareCount;
			TextView txtDigPlCount;
			TextView txtDiggers;
			TextView txtDiggerCount;
			ImageView btnDigMine;
		}
	}
}
