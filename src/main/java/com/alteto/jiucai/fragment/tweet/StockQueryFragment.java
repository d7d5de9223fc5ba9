/*
 * Search screen for stocks. While the box is empty it lists the user's viewed-stock history; once
 * text is typed it lists local stock matches from StockDao for that text. Tapping a row records it
 * in history and opens the detail screen, and each row's checkbox adds or removes the stock from
 * the user's favorites through a server task. Every resume clears the box, shows the keyboard and
 * fetches the favorite codes, then reloads history with them. mListData always holds the rows
 * bound to listView, so item clicks can index into it.
 */
package com.alteto.jiucai.fragment.tweet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alteto.jiucai.HomeActivity;
import com.alteto.jiucai.R;
import com.alteto.jiucai.SearchStock;
import com.alteto.jiucai.StockDetailActivity;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.dao.StockDao;
import com.alteto.jiucai.dao.StockHistoryDao;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.task.AddDeleteStockMineTask;
import com.alteto.jiucai.task.GetStockMineTask;
import com.alteto.jiucai.util.ImmUtil;
import com.alteto.jiucai.widget.EditTextWithDel;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 查询股票
 *
 */
public class StockQueryFragment extends Fragment implements View.OnClickListener{
	
	/**
	 * Shared fragment handed out by newInstance; the no-argument constructor still lets the
	 * framework create others.
	 */
	private static StockQueryFragment instance;
	/**
	 * Static, so every instance uses whichever context was set last, by the context constructor or
	 * by newInstance.
	 */
	private static Context mContext;
	
	Button btnClose = null;
	EditTextWithDel txtStock;
	Button btnClearHistory;
	RelativeLayout layoutClearHistory;
	ListView listView;
	
	/**
	 * History rows from StockHistoryDao; the adapter reads each row's "name", "code", "py" and
	 * "mine" keys.
	 */
	List<Map<String,String>> mListHistory = new ArrayList<Map<String,String>>();
	/**
	 * Each setAdapter call assigns this list first, so a click position always matches a shown
	 * row.
	 */
	List<Map<String,String>> mListData = new ArrayList<Map<String,String>>();
	/**
	 * Codes of the user's favorite stocks, filled by refreshMine, changed by checkbox toggles and
	 * passed to both DAO queries.
	 */
	List<String> mListMine = new ArrayList<String>();
	
	SessionManager mSessionMgr = SessionManager.getInstance(getActivity());
	
	public StockQueryFragment(){
	}
	
    public StockQueryFragment(Context context){
    	mContext = context;
    }
	
	public static StockQueryFragment newInstance(Context context){
		if(null == instance){
			instance = new StockQueryFragment(context);
		}
		// Context is reassigned on every call, so the host that asked last is used by the DAO
		// calls.
		mContext = context;
		return instance;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stock_query, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The clear-history row and button start hidden and are shown only when the empty-box
		// history has entries.
		layoutClearHistory = (RelativeLayout) getView().findViewById(R.id.layout_clear_history);
		layoutClearHistory.setVisibility(View.GONE);
		
		btnClearHistory = (Button) getView().findViewById(R.id.btn_clear_history);
		btnClearHistory.setVisibility(View.GONE);
		
		btnClearHistory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stored history for the current user is deleted, then the shown list is emptied
				// and rebound.
				StockHistoryDao.cleanHistory(mContext,mSessionMgr.getUserId());
				
				layoutClearHistory.setVisibility(View.GONE);
				btnClearHistory.setVisibility(View.GONE);
				
				// The button is visible only while the box is empty, so mListData is the history
				// list here and may be the same object as mListHistory.
				mListData.clear();
				listView.setAdapter(new StockQueryListAdapter(StockQueryFragment.this.getActivity(), mListData));
			}
		});
		
		listView = (ListView)getView().findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//insert into history
				StockHistoryDao.insertHistory(mContext, mSessionMgr.getUserId(), mListData.get(position).get("code"));
				
				// The full code is passed on, including the two leading characters the rows leave
				// out.
				Intent intent=new Intent(getActivity(),StockDetailActivity.class);
				intent.putExtra("stockCode", mListData.get(position).get("code"));
				intent.putExtra("stockName", mListData.get(position).get("name"));
				getActivity().startActivity(intent);
			}
		});
	
		btnClose = (Button) getView().findViewById(R.id.btn_close);
		btnClose.setOnClickListener(this);
		
		txtStock = (EditTextWithDel) getView().findViewById(R.id.txt_stock);
		txtStock.setPrefixDrawable(R.drawable.ic_query_black);
		txtStock.addTextChangedListener(new TextWatcher() {
			
	      @Override
	      public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	  if(TextUtils.isEmpty(s)){//显示历史纪录
	    		  // No query is run here; the history cached by the last refreshMine is reused.
	    		  mListData = mListHistory;
	    		  listView.setAdapter(new StockQueryListAdapter(getActivity(), mListHistory));
	    		  if(mListHistory.size() > 0){
	    			  layoutClearHistory.setVisibility(View.VISIBLE);
	    			  btnClearHistory.setVisibility(View.VISIBLE);
	    		  }
	    	  }else{
	    		  layoutClearHistory.setVisibility(View.GONE);
	    		  btnClearHistory.setVisibility(View.GONE);
	    		  //查询所有股票
	    		  mListData = StockDao.getStockList(mContext,mListMine, s.toString());
	    		  // Each change reruns the query with the whole current text, and the result is
	    		  // rebound straight away.
	    		  listView.setAdapter(new StockQueryListAdapter(getActivity(), mListData));
	    	  }
	      }
					    	  
					      @Override
					      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					      }

					      @Override
					      public void afterTextChanged(Editable s) {
					      }
					  });
	}
	
	private void refreshMine(){
		
		// Favorites are fetched first so that the history query that follows gets the current
		// codes.
		new GetStockMineTask(mContext) {
			@Override
			protected void onBizSuccess(Response resp) {
				// Closed before the reply came: no host to show it in; the next resume asks again.
				if(getActivity() == null){
					return;
				}
				mListMine.clear();
				// The reply carries a "favs" array of objects, each with a "code".
				JSONArray array = resp.getDataJSONArray("favs");
				for(int i=0;i<array.size();i++){
					mListMine.add(array.getJSONObject(i).getString("code"));
				}
				// Runs after mListMine is refilled, so the history query sees the fresh codes.
				mListHistory = StockHistoryDao.getHistoryList(mContext, mListMine, mSessionMgr.getUserId());
				
				// The list is replaced only while the search box is empty; if the user has already
				// typed, the search results stay on screen and in mListData.
				if(TextUtils.isEmpty(txtStock.getText().toString())){
					mListData = mListHistory;
					listView.setAdapter(new StockQueryListAdapter(StockQueryFragment.this.getActivity(), mListData));
					if(mListData.size() > 0){
						layoutClearHistory.setVisibility(View.VISIBLE);
						btnClearHistory.setVisibility(View.VISIBLE);
					}else{
						layoutClearHistory.setVisibility(View.GONE);
						btnClearHistory.setVisibility(View.GONE);
					}
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		    case R.id.btn_close:
		    	//hide input
		    	ImmUtil.hideSoftInput(getActivity());
		    	
		    	// The host is either HomeActivity, which goes back to the tweet tab, or must be a
		    	// SearchStock for the cast to hold.
		    	if(getActivity() instanceof HomeActivity)
                    ((HomeActivity)getActivity()).setTweetChecked();
                else
                    ((SearchStock)getActivity()).clickBack();
		    	break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// setText fires onTextChanged with empty text, so the cached history shows at once until
		// refreshMine's reply replaces it.
		txtStock.setText("");
		ImmUtil.showSoftInput(getActivity(), txtStock);
		
		refreshMine();
		
		// Page start here is paired with onPageEnd in onPause, as is the lock check with
		// refreshLockedTime.
		MobclickAgent.onPageStart(this.getClass().getName()); 
		new LockPatternUtils(getActivity()).checkLock();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd(this.getClass().getName());
		new LockPatternUtils(getActivity()).refreshLockedTime(false);
	}
	
	/**
	 * Binds to the list it is given, not to a copy, so checkbox toggles write "mine" back into the
	 * caller's row maps.
	 */
	class StockQueryListAdapter extends BaseAdapter{
		
		private LayoutInflater inflater;
		private List<Map<String,String>> listItems;
		
		public StockQueryListAdapter(Context ctx,List<Map<String,String>> listItems){
			this.listItems = listItems;
			this.inflater = LayoutInflater.from(ctx);
		}
		
		@Override
		public int getCount() {
			return this.listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return this.listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are unused; the item click works from the position.
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			
			// The first bind of a row inflates it and caches its child views in the tag; recycled
			// rows reuse them.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = this.inflater.inflate(R.layout.widget_checked_lineitem, null);
				
				holder.txtName = (TextView)convertView.findViewById(R.id.textView1);
				holder.txtCodePy = (TextView)convertView.findViewById(R.id.textView_averageprice);
				holder.checkbox = (CheckBox)convertView.findViewById(R.id.checkBox1);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			Map<String,String> data = listItems.get(position);
			
			holder.txtName.setText(data.get("name"));
			
			// The first two characters of the code are dropped, so a code "ab123456" with py "xyz"
			// shows "123456   xyz".
			holder.txtCodePy.setText(data.get("code").substring(2) + "   " + data.get("py"));

			// Every row needs a "mine" value; only "1" checks the box.
			holder.checkbox.setChecked(data.get("mine").equals("1"));
			
			// The code goes in the tag because the listener below reads it from the clicked view.
			holder.checkbox.setTag(data.get("code"));
			
			// Each bind sets a new listener, replacing the one left from the row's previous
			// position.
			holder.checkbox.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View view) {
					final String code = view.getTag().toString();
					// CheckBox has already toggled before onClick, so true means add to favorites
					// and false means remove.
					final boolean isChecked = ((CheckBox)view).isChecked();
					
					new AddDeleteStockMineTask(getActivity(),isChecked,null){

						@Override
						protected void childAfterSuccess(Response resp) {
							// mListMine and the row's "mine" value change only after the server
							// reports success.
							if(isChecked){
								mListMine.add(code);
							}else{
								mListMine.remove(code);
							}
							
							 // position is the one captured when the row was bound.
							 Map<String,String> thisData = listItems.get(position);
							 thisData.put("mine", isChecked ? "1":"0" );
						}
						
					}.execute(code);
					
				}
			});

			return convertView;
		}
		
		/**
		 * Holds a row's child views so recycled rows skip findViewById.
		 */
		public final class ViewHolder{
			   TextView txtName,txtCodePy;
			   CheckBox checkbox;
		}

	}

}
