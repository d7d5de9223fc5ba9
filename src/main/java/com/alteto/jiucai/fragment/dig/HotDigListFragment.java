/*
 * Shows the hot dig ranking as ten rows built by hand inside a pull-down scroll view, with links
 * to other dig screens. initListView posts a runnable that clears mLayoutList, inflates ten
 * widget_dig rows whose dig ids are their indexes 0 to 9, wires each row's detail, comment,
 * watch-list and share actions, and stores the rebuild time under lastHotDigTime. It runs on every
 * resume and again two seconds after a pull-down refresh. mStockMines is the in-memory watch list:
 * it starts empty, only a row's toggle changes it, and it decides which icon a rebuilt row shows.
 */
package com.alteto.jiucai.fragment.dig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alteto.jiucai.DigDetailActivity;
import com.alteto.jiucai.DigStockActivity;
import com.alteto.jiucai.DigTimelineActivity;
import com.alteto.jiucai.OpenShareActivity;
import com.alteto.jiucai.R;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.pulldownrefresh.PullDownScrollView;
import com.alteto.jiucai.pulldownrefresh.SimplePullDownElastic;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.task.AddDeleteStockMineTask;
import com.alteto.jiucai.util.DateUtil;
import com.alteto.jiucai.util.PrefUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * @类简介:热搜榜Fragment
 */
public class HotDigListFragment extends Fragment implements View.OnClickListener,
										PullDownScrollView.RefreshListener{
	private static HotDigListFragment instance;
	private static Context mContext;
	private PullDownScrollView mPullDownScrollView;
	LinearLayout mLayoutList;
	LayoutInflater mInflater;
	List<String> mStockMines = new ArrayList<String>();
	SessionManager mSessionMgr = SessionManager.getInstance(getActivity());
	
	public static HotDigListFragment newInstance(Context context) {
		if(instance == null) {
			instance = new HotDigListFragment();
		}
		mContext = context;
		
		return instance;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_hot_dig_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mLayoutList = (LinearLayout) this.getView().findViewById(R.id.layout_list);
		mInflater = LayoutInflater.from(getActivity());
		TextView txtDig = (TextView) getView().findViewById(R.id.txt_dig);
		TeslaUtil.setUnderLine(txtDig);
		txtDig.setOnClickListener(this);
		TextView txtMoreDigs = (TextView) getView().findViewById(R.id.txt_more_digs);
		TeslaUtil.setUnderLine(txtMoreDigs);
		txtMoreDigs.setOnClickListener(this);
		LinearLayout newDig = (LinearLayout) getView().findViewById(R.id.new_dig);
		newDig.setOnClickListener(this);
		
		mPullDownScrollView = (PullDownScrollView) getView().findViewById(R.id.refresh_root);
        mPullDownScrollView.setRefreshListener(this);
        mPullDownScrollView.setPullDownElastic(new SimplePullDownElastic(getActivity()));
	}
	
	/**
	 * Each case opens another screen through the static context; the new_dig block always opens
	 * dig 1.
	 */
	public void onClick(View v) {
		switch(v.getId()) { //根据点击的组件ID进行判断，栏目切换
		case R.id.txt_dig: //挖呀
			TeslaUtil.gotoActivity(mContext, DigStockActivity.class);
			break;
		case R.id.txt_more_digs: //更多挖呀
			TeslaUtil.gotoActivity(mContext, DigTimelineActivity.class);
			break;
		case R.id.new_dig: //一体多面
			TeslaUtil.gotoActivity(mContext, DigDetailActivity.class, "digId", "1");
			break;
		}		
	}
	
	//刷新Listview
	private void initListView() {
		// The rebuild is posted to a Handler on the calling thread, so it runs after the current
		// callback returns rather than inside it.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@SuppressLint("InflateParams")
			@Override
			public void run() {
				//清空布局
				mLayoutList.removeAllViews();
				
				// Removing all views first keeps repeated rebuilds from stacking rows; the loop
				// then makes ten rows, their indexes 0 to 9 serving as dig ids, and afterwards the
				// time of this rebuild is saved for the next pull-down message.
				for(int i = 0; i < 10; i++) {
					final int index = i;
					View v = mInflater.inflate(R.layout.widget_dig, null);
					v.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							TeslaUtil.gotoActivity(mContext, DigDetailActivity.class, 
												"digId", index + "");
						}
					});
					
					//被曝光股票代码
					final TextView txtDigCode = (TextView) v.findViewById(R.id.txt_dig_code);
					// Every row is given the same code, so the watch-list and share actions of all
					// ten rows act on that one stock.
					txtDigCode.setText("SZ000712");
					
					ImageView btnPlInReason = (ImageView) v.findViewById(R.id.btn_pl_in_reason);
					btnPlInReason.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							TeslaUtil.gotoActivity(mContext, DigDetailActivity.class, 
										"digId", index + "", "showPl", "1"); //跳转到明细页面
						}
					});
					
					final TextView txtDigMine = (TextView) v.findViewById(R.id.txt_dig_mine);
					// Only the minus icon is set here; a row whose code is not in the list keeps
					// whatever icon the widget_dig layout defines.
					if(mStockMines.contains(txtDigCode.getText().toString())) {
						txtDigMine.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_zhibiao_minus, 0, 0, 0);
					}
					//放入自选池
					txtDigMine.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							// The code is read from the text view at tap time, and membership at
							// that moment chooses add or delete.
							final String stkCode = txtDigCode.getText().toString();
							new AddDeleteStockMineTask(mContext,
										!mStockMines.contains(stkCode), null) {
								@Override
								protected void childAfterSuccess(Response resp) {
									// Membership is checked again on success instead of reusing
									// the value sent, so the icon and list flip from their state
									// at that moment.
									if(mStockMines.contains(stkCode)) { //已在自选池，点击取消
										txtDigMine.setCompoundDrawablesWithIntrinsicBounds(
												R.drawable.ic_zhibiao_plus, 0, 0, 0);
										mStockMines.remove(stkCode);
										
									} else { //未在自选池，点击添加
										mStockMines.add(stkCode);
										
										//修改图片
										txtDigMine.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_zhibiao_minus, 0,0, 0);
									}
								}
							}.execute(new String[] {stkCode});								
						}
					});
					//截图分享传值
					final TextView txtDigShare = (TextView) v.findViewById(R.id.txt_dig_share);
					txtDigShare.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							// Opens the share screen with an empty file path and the row's code.
							TeslaUtil.gotoActivity(mContext, OpenShareActivity.class, 
									"filePath", "", "stkCode", txtDigCode.getText().toString());
						}
					});
					
					mLayoutList.addView(v); //把View加到布局里
				}
				
				//记录最后刷新时间
				PrefUtil.putString(mContext, "lastHotDigTime", DateUtil.formatLongDate());
			}
		});	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The list is rebuilt on every resume; watch-list icons follow mStockMines.
		initListView();
		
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
	
	//下拉刷新
    @Override
    public void onRefresh(PullDownScrollView view) {
        //等待两秒后执行
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run(){
                //提示用户上次刷新时间
            	mPullDownScrollView.finishRefresh("上次刷新时间:" +
            			PrefUtil.getString(mContext, "lastHotDigTime"));
            	initListView();
            }
        }, 2000);
    }
}
