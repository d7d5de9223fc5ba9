/*
 * Shows three market index quotes and the user's watch-list, each refreshed by its own
 * Handler/Runnable poll. onResume clears mPaused and posts both runnables after 100 ms. Each run
 * starts one task and reposts itself every INTERVAL only while TeslaUtil.isTradingTime() is true
 * and the fragment is not paused. onPause removes both runnables. HangQingTask fills the index
 * views. ZxgHqTask rebuilds the list, where a click opens StockDetailActivity and a long click
 * confirms deletion through DeleteStockMineTask. The query button and the plus image both push a
 * StockQueryFragment.
 */
package com.alteto.jiucai.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.R;
import com.alteto.jiucai.StockDetailActivity;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.fragment.tweet.StockQueryFragment;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.FragUtil;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.widget.StockIndexView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class FragmentTweet extends Fragment {

	private static Context mContext;
	private LinearLayout layoutPlus;
	private ImageView imagePlus;
	private StockIndexView stockSH, stockSZ, stockCY;
	LayoutInflater inflater;
	ListView listView;
	
	/**
	 * Poll period in milliseconds: 1000 * 60 = 60 000, so one minute passes between repeated runs.
	 */
	final int INTERVAL = 1000 * 60;
	/**
	 * Both runnables read this before reposting. onPause sets it after removing callbacks, so a
	 * run already executing does not schedule another one.
	 */
	private boolean mPaused = false;

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tweet, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Static, so the latest attached activity is shared across all instances of this fragment.
		mContext = getActivity();

		Button btnQuery = (Button) getView().findViewById(R.id.btn_query);
		btnQuery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Fragment frag = StockQueryFragment.newInstance(getActivity());
				FragUtil.addFragmentToStack(getActivity(), frag);
			}
		});

		stockSH = (StockIndexView) getView().findViewById(R.id.stockIndexView_sh);
		stockSZ = (StockIndexView) getView().findViewById(R.id.stockIndexView_sz);
		stockCY = (StockIndexView) getView().findViewById(R.id.stockIndexView_cy);
		
		// layoutPlus is visible only while the watch-list is empty, both after a poll and after
		// deleting the last row.
		layoutPlus = (LinearLayout) getView().findViewById(R.id.layout_plus);
		imagePlus = (ImageView) getView().findViewById(R.id.image_plus);
		imagePlus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Fragment frag = StockQueryFragment.newInstance(getActivity());
				FragUtil.addFragmentToStack(getActivity(), frag);				
			}
		});
		
		listView = (ListView) getView().findViewById(R.id.listView);
		// The adapter's getView inflates rows with this field, so rows can only be built once this
		// method has run.
		inflater = LayoutInflater.from(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
		
		mPaused = false;
		// The index and watch-list polls restart on every resume and are removed on pause, so at
		// most the one posted copy of each runs at a time.
		handler.postDelayed(runnable, 100);
		handlerList.postDelayed(runnableList, 100);
		
		LockPatternUtils helper = new LockPatternUtils(getActivity());
		helper.checkLock();		
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
		
		handler.removeCallbacks(runnable);
		handlerList.removeCallbacks(runnableList);
		mPaused = true;
		
		LockPatternUtils helper = new LockPatternUtils(getActivity());
		helper.refreshLockedTime(false);		
	}

	@Override
	public void onDestroyView() {
		// onPause precedes this in the lifecycle and already removed both callbacks, so this only
		// repeats the index-poll removal.
		super.onDestroyView();
		// 离开此页后不再刷新指数
		handler.removeCallbacks(runnable);
	}
		
	Handler handler = new Handler();
	/**
	 * Each run fires one HangQingTask before checking trading time. A resume outside trading hours
	 * therefore still refreshes once and then stops.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			new HangQingTask(getActivity()).execute();
			if (TeslaUtil.isTradingTime() && !mPaused) {
				// 延迟60秒再次执行这个runnable
				handler.postDelayed(this, INTERVAL);
			}
		}
	};

	class HangQingTask extends MyAsyncTask {
		public HangQingTask(Context ctx) {
			super(ctx, false);
		}

		@Override
		protected String doTask(String... arg0) {
			String result = HttpUtil.postSync("https://www.stockapp.example/api/v1/stocks/query_hq3.json", new Request(getActivity()).getParams());
			return result;
		}

		@Override
		protected void onBizSuccess(Response resp) {
			// Expects three data objects keyed "sh", "sz" and "cy", each with code, name, price,
			// delta and ratio, mapped to the three index views in that order.
			JSONObject sh = resp.getDataJsonObject("sh");
			stockSH.initData(sh.getString("code"), sh.getString("name"),
					sh.getString("price"), sh.getString("delta"),
					sh.getString("ratio"));

			JSONObject sz = resp.getDataJsonObject("sz");
			stockSZ.initData(sz.getString("code"), sz.getString("name"),
					sz.getString("price"), sz.getString("delta"),
					sz.getString("ratio"));

			JSONObject cy = resp.getDataJsonObject("cy");
			stockCY.initData(cy.getString("code"), cy.getString("name"),
					cy.getString("price"), cy.getString("delta"),
					cy.getString("ratio"));
		}
	}

	Handler handlerList = new Handler();
	/**
	 * Same schedule as the index poll, but it drives the watch-list through ZxgHqTask.
	 */
	Runnable runnableList = new Runnable() {
		public void run() {
			new ZxgHqTask(getActivity()).execute();
			if (TeslaUtil.isTradingTime() && !mPaused) {
				handlerList.postDelayed(this, INTERVAL);
			}
		}
	};
	
	class DeleteStockMineTask extends MyAsyncTask {
		public DeleteStockMineTask(Context ctx) {
			super(ctx, false);
		}

		@Override
		protected String doTask(String... arg0) {
			// The stock code arrives as the first execute argument from the long-click dialog,
			// with fav_type fixed to "Stock".
			Map<String, String> data = new HashMap<String, String>();
			data.put("fav_type", "Stock");
			data.put("code", arg0[0]);
			String result = HttpUtil.postSync("https://www.stockapp.example/api/v1/favs/delete_stock.json", new Request(getActivity(), data).getParams());
			return result;
		}

		@Override
		protected void onBizSuccess(Response resp) {
			ToastUtil.show(getActivity(), R.string.lbl_delete_stock_fav_ok);
		}
	}
	
	class ZxgHqTask extends MyAsyncTask {
		public ZxgHqTask(Context ctx) {
			super(ctx, false);
		}

		@Override
		protected String doTask(String... arg0) {
			String result = HttpUtil.postSync("https://www.stockapp.example/api/v1/stocks/query_zxg.json", new Request(getActivity()).getParams());
			return result;
		}

		@SuppressLint("InflateParams")
		@Override
		protected void onBizSuccess(Response resp) {
			// Copies each stock's four fields into a string map. The list is final so the
			// listeners below capture it and index it by the clicked position.
			JSONArray stocks = resp.getDataJSONArray("stocks");
			final List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();
			for (int i = 0; i < stocks.size(); i++) {
				JSONObject obj = stocks.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", obj.getString("name"));
				map.put("code", obj.getString("code"));
				map.put("price", obj.getString("price"));
				map.put("ratio", obj.getString("ratio"));
				listItems.add(map);
			}
			
			if (listItems.size() == 0) {
				layoutPlus.setVisibility(View.VISIBLE);
			} else {
				layoutPlus.setVisibility(View.GONE);
			}
   
			// Each poll installs a new adapter and new listeners, replacing the old ones.
			// Positions therefore always refer to this poll's listItems.
			StockMineListAdapter adapter = new StockMineListAdapter(getActivity(), listItems);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(getActivity(), StockDetailActivity.class);
					intent.putExtra("stockCode", listItems.get(position).get("code"));
					intent.putExtra("stockName", listItems.get(position).get("name"));
					getActivity().startActivity(intent);
				}
			});			
			listView.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, final int position, long id) {
					// Display drops the first two characters of the code, for example "AB1234"
					// becomes "1234". Codes must have at least two characters or substring throws.
					final String code = listItems.get(position).get("code");
					final String name = listItems.get(position).get("name");
					String msg = "确定删除自选股?\r\n" + code.substring(2) + "\t" + name;
					new AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_HOLO_LIGHT)
					    .setTitle(R.string.lbl_information)
					    .setMessage(msg)
					    .setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The row is removed locally right away, without waiting for the
								// delete response, and a new adapter redraws the list. The next
								// poll reloads the list from the server.
								new DeleteStockMineTask(getActivity()).execute(code);
								listItems.remove(position);
								if (listItems.size() == 0) {
									layoutPlus.setVisibility(View.VISIBLE);
								} else {
									layoutPlus.setVisibility(View.GONE);
								}
								StockMineListAdapter adapter = new StockMineListAdapter(getActivity(), listItems);
								listView.setAdapter(adapter);
							}})
						.setNegativeButton(R.string.lbl_no, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {								
							}})
					    .show();
					// Returning true consumes the long press so the item-click handler does not
					// also open the detail screen.
					return true;
				}				
			});
		}
	}
	
	class StockMineListAdapter extends BaseAdapter {
		private List<Map<String, String>> listItems;

		/**
		 * The context is not stored; rows use the fragment's inflater field.
		 */
		public StockMineListAdapter(Context ctx,
				List<Map<String, String>> listItems) {
			this.listItems = listItems;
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
			// Every row reports id 0. BaseAdapter's default hasStableIds() is false, so ids are
			// not used as row identity.
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates a row and caches its child views in the tag once. Recycled rows then skip
			// the findViewById lookups.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.widget_stock_lineitem, null);
				viewHolder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
				viewHolder.txtCode = (TextView) convertView.findViewById(R.id.txt_code);
				viewHolder.txtPrice = (TextView) convertView.findViewById(R.id.txt_price);
				viewHolder.txtRatio = (TextView) convertView.findViewById(R.id.txt_ratio);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Map<String, String> data = listItems.get(position);
			viewHolder.txtName.setText(data.get("name"));
			// Same two-character trim as the delete dialog, with the same minimum-length
			// precondition.
			viewHolder.txtCode.setText(data.get("code").substring(2));
			viewHolder.txtPrice.setText(data.get("price"));
			viewHolder.txtRatio.setText(data.get("ratio"));
			// Colouring of the ratio text is left to TeslaUtil.colorify, which is given the raw
			// ratio string.
			TeslaUtil.colorify(getActivity(), data.get("ratio"), viewHolder.txtRatio);
			return convertView;
		}

		public final class ViewHolder {
			TextView txtName, txtCode, txtPrice, txtRatio;
		}
	}
}
