/*
 * Shows a ranked list of digs from the server, with up, down and flat counts above it, and lets
 * the user add or remove each listed stock from a watch list. Each onResume starts two independent
 * tasks. One reloads the watch-list codes into mListMine. The other fetches the ranking, fills
 * mListData and sets a fresh adapter on mListView. The adapter reads both lists while drawing
 * rows, and the row toggle updates mListMine directly once the server confirms the change. The
 * view fields are bound in onActivityCreated, and both tasks' callbacks write to them.
 */
package com.alteto.jiucai.fragment.dig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.DigDetailActivity;
import com.alteto.jiucai.DigSummarizeActivity;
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

public class Rank10DigListFragment extends Fragment {
	/**
	 * One shared instance, handed out by newInstance; mContext is also static, so each newInstance
	 * call replaces the context that the tasks and the adapter are built with.
	 */
	private static Rank10DigListFragment instance;
	private static Context mContext;
	SessionManager mSessionMgr = null;
	/**
	 * Watch-list codes, matched with contains against each row's full stkCode, prefix included.
	 */
	List<String> mListMine = new ArrayList<String>();

	LinearLayout mLayoutList;
	LayoutInflater mInflater;
	ListView mListView;
	/**
	 * One map per ranked dig, keyed digId, stkCode, stkName, ratio, diggers, diggerCount, mineFlag
	 * and digFlag; it is replaced with a new list on each successful rank fetch.
	 */
	List<Map<String, Object>> mListData;
	TextView txtDigUp;
	TextView txtDigDown;
	TextView txtDigPing;
	TextView txtMydig;

	/**
	 * Creates the fragment on the first call only; later calls return the same object but still
	 * overwrite mContext with the context passed in.
	 */
	public static Rank10DigListFragment newInstance(Context context) {
		if (instance == null) {
			instance = new Rank10DigListFragment();
		}
		mContext = context;
		return instance;
	}

	public Rank10DigListFragment() {
		mSessionMgr = SessionManager.getInstance(getActivity());
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_rank10_dig_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The task callbacks started in onResume write to these fields, so they rely on this
		// lookup having run first.
		mLayoutList = (LinearLayout) getView().findViewById(R.id.layout_list);
		mInflater = LayoutInflater.from(getActivity());
		mListView = (ListView) getView().findViewById(R.id.listView1);
		txtDigUp = (TextView) getView().findViewById(R.id.txt_dig_up);
		txtDigDown = (TextView) getView().findViewById(R.id.txt_dig_down);
		txtDigPing = (TextView) getView().findViewById(R.id.txt_dig_ping);
		txtMydig = (TextView) getView().findViewById(R.id.txt_mydig);
	}

	/**
	 * Reloads the watch-list codes. The adapter's plus/minus icons read mListMine, so the rows
	 * are redrawn once it finishes.
	 */
	private void refreshMine() {
		new GetStockMineTask(mContext) {
			@Override
			protected void onBizSuccess(Response resp) {
				// Cleared before refilling, so afterwards the list holds exactly the codes in this
				// response's favs array.
				mListMine.clear();
				JSONArray array = resp.getDataJSONArray("favs");
				for (int i = 0; i < array.size(); i++) {
					JSONObject fav = array.getJSONObject(i);
					mListMine.add(fav.getString("code"));
				}
				mListView.invalidateViews();
			}
		}.execute();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Neither task waits for the other, so either may finish first; refreshMine's redraw only
		// affects rows once the rank task has set an adapter.
		refreshMine();
		new GetRank10Task(getActivity()).execute();

		MobclickAgent.onPageStart(this.getClass().getName());

		// Checking the lock on each resume pairs with refreshLockedTime in onPause.
		new LockPatternUtils(getActivity()).checkLock();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());

		new LockPatternUtils(getActivity()).refreshLockedTime(false);
	}

	class Rank10DigListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public Rank10DigListAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}

		public int getCount() {
			// An adapter is only constructed after mListData has been assigned, so this size call
			// always has a list to read.
			return mListData.size();
		}

		public Object getItem(int index) {
			return mListData.get(index);
		}

		public long getItemId(int index) {
			// BaseAdapter's default hasStableIds is false, so the list does not rely on this
			// constant id.
			return 0;
		}

		@SuppressLint("InflateParams")
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A row is inflated only when no recycled view is offered, and the holder caches its
			// child views. Text, listeners and the icon are still set on every call, because a
			// recycled view may last have shown another stock.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.widget_dig_rank10, null);
				holder.txtDigSequence = (TextView) convertView.findViewById(R.id.txt_dig_sequence);
				holder.txtDigCode = (TextView) convertView.findViewById(R.id.txt_dig_code);
				holder.txtDigName = (TextView) convertView.findViewById(R.id.txt_dig_name);
				holder.txtDigRatio = (TextView) convertView.findViewById(R.id.txt_dig_ratio);
				holder.txtDiggers = (TextView) convertView.findViewById(R.id.txt_diggers);
				holder.txtDiggerCount = (TextView) convertView.findViewById(R.id.txt_digger_count);
				holder.layoutDigCodeName = (LinearLayout) convertView.findViewById(R.id.layout_dig_code_name);
				holder.btnDigMine = (ImageView) convertView.findViewById(R.id.btn_dig_mine);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Map<String, Object> map = mListData.get(position);
			// The shown rank is 1-based: position 0 shows No.1.
			holder.txtDigSequence.setText("No." + (position + 1));
			// substring(2) drops the first two characters, so a code such as ab123456 is shown as
			// 123456; a code shorter than two characters would throw.
			holder.txtDigCode.setText(map.get("stkCode").toString().substring(2));
			holder.txtDigName.setText(map.get("stkName").toString());
			holder.txtDigRatio.setText(map.get("ratio").toString() + "%");
			holder.txtDiggers.setText(map.get("diggers").toString());
			// For example, a diggerCount of 12 is shown as 等12人.
			holder.txtDiggerCount.setText("等" + map.get("diggerCount") + "人");

			// digId holds an Integer, and toString gives its decimal text for the detail screen's
			// extra.
			final String digId = map.get("digId").toString();
			holder.layoutDigCodeName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TeslaUtil.gotoActivity(getActivity(), DigDetailActivity.class, "digId", digId);
				}
			});

			final String stkCode = map.get("stkCode").toString();			
			
			// A minus icon marks a stock that is already watched; a plus icon marks one that is
			// not.
			if(mListMine.contains(stkCode)) {
				holder.btnDigMine.setImageResource(R.drawable.ic_zhibiao_minus);	
			} else {
				holder.btnDigMine.setImageResource(R.drawable.ic_zhibiao_plus);	
			}			
			
			// Toggles the stock in the user's watch list
			holder.btnDigMine.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
				
					// Disabled until the add/delete task ends so a second tap cannot send a
					// duplicate request.
					v.setEnabled(false);
					// Membership is read at tap time, not bind time. A row toggled earlier
					// therefore sends the opposite request on the next tap: the task gets true
					// when the code is not yet watched and false when it is.
					final boolean mineFlag = mListMine.contains(stkCode);
					new AddDeleteStockMineTask(mContext, !mineFlag, null){					
						@Override
						protected void childAfterSuccess(Response resp) {
							// The icon and mListMine change only in this success callback, using
							// the mineFlag captured when the button was tapped.
							if(mineFlag) {
								((ImageView)v).setImageResource(R.drawable.ic_zhibiao_plus);
								mListMine.remove(stkCode);
							} else {
								((ImageView)v).setImageResource(R.drawable.ic_zhibiao_minus);
								mListMine.add(stkCode);
							}
						}

						@Override
						protected void onPostExecute(String result) {
							// Re-enabling here, after the parent's onPostExecute, ties it to the
							// end of the request rather than only to the success path.
							super.onPostExecute(result);
							v.setEnabled(true);
						}
					}.execute(stkCode);
				}
			});

			return convertView;
		}

		public final class ViewHolder {
			TextView txtDigSequence;
			TextView txtDigCode;
			TextView txtDigName;
			TextView txtDigRatio;
			TextView txtDiggers;
			TextView txtDiggerCount;

			LinearLayout layoutDigCodeName;
			ImageView btnDigMine;
		}
	}
	
	/**
	 * doTask performs the blocking post of the session's request params. onBizSuccess then fills
	 * the header counters, the my-dig link and the list.
	 */
	class GetRank10Task extends MyAsyncTask {
		public GetRank10Task(Context context) {
			super(context);
		}

		@Override
		protected String doTask(String... arg0) {
			return HttpUtil.postSync("https://www.stockapp.example/api/v1/digs/rank10.json",
					new Request(mContext).getParams());
		}

		@Override
		protected void onBizSuccess(Response resp) {
			// fastjson's getIntValue yields 0 for an absent key, so a missing count is shown as 0.
			txtDigUp.setText("涨 " + resp.getDataJsonObject("ranks").getIntValue("up"));
			txtDigDown.setText("跌 " + resp.getDataJsonObject("ranks").getIntValue("down"));
			txtDigPing.setText("平 " + resp.getDataJsonObject("ranks").getIntValue("ping"));
			// Captured as final so the link opens the summary for this response's trade date.
			final String tradeDate = resp.getDataString("trade_date");
			// The link appears only when my_dig_flag is exactly 1; otherwise GONE takes it out of
			// the layout.
			if(resp.getDataInt("my_dig_flag")==1) {
				txtMydig.setVisibility(View.VISIBLE);
				txtMydig.setText(Html.fromHtml("<u>我的挖股</u>"));		
				txtMydig.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TeslaUtil.gotoActivity(mContext, DigSummarizeActivity.class, "tradeDate", tradeDate);
					}
				});
			} else {
				txtMydig.setVisibility(View.GONE);
			}

			JSONArray array = resp.getDataJSONArray("digs");
			// A new list is built and then handed to a new adapter, so no existing adapter sees
			// the list while it is filled.
			mListData = new ArrayList<Map<String, Object>>();

			for (int i = 0; i < array.size(); i++) {
				JSONObject object = array.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("digId", object.getInteger("dig_id"));
				map.put("stkCode", object.getString("stk_code"));
				map.put("stkName", object.getString("stk_name"));
				map.put("ratio", object.getString("ratio"));
				map.put("diggers", object.getString("diggers"));
				map.put("diggerCount", object.getInteger("digger_count"));
				map.put("mineFlag", object.getBoolean("mine_flag"));
				map.put("digFlag", object.getBoolean("dig_flag"));
				mListData.add(map);
			}

			// The new adapter draws its icons from whatever mListMine holds at that moment, and
			// refreshMine's later redraw updates them.
			mListView.setAdapter(new Rank10DigListAdapter(mContext));
		}
	}	
}
