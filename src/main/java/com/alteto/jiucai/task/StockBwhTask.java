/*
 * Fetches quote figures for one stock, passed as the first execute argument, without a progress
 * dialog. It writes twelve returned strings unformatted into a four-by-three grid of text views in
 * the given activity, then calls an empty hook for subclasses.
 */
package com.alteto.jiucai.task;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.alteto.jiucai.R;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.util.HttpUtil;

public class StockBwhTask extends MyAsyncTask {
	
	/**
	 * Views are looked up here rather than through mContext, so this activity must hold all twelve
	 * txt_bwh views.
	 */
	Activity mActivity;
	
	public StockBwhTask(Context context, Activity activity) {
		super(context, false);
		mActivity = activity;
	}

	/**
	 * Ids run row then column: row 1 holds open, high and 52-week high; row 2 previous close, low
	 * and 52-week low; row 3 total, market amount and float shares; row 4 pe, pb and yield.
	 */
	@Override
	protected void onBizSuccess(Response resp) {
		((TextView)mActivity.findViewById(R.id.txt_bwh_11)).setText(resp.getDataString("open"));
		((TextView)mActivity.findViewById(R.id.txt_bwh_12)).setText(resp.getDataString("high"));
		((TextView)mActivity.findViewById(R.id.txt_bwh_13)).setText(resp.getDataString("w52_high"));
		((TextView)mActivity.findViewById(R.id.txt_bwh_21)).setText(resp.getDataString("preclose"));
		((TextView)mActivity.findViewById(R.id.txt_bwh_22)).setText(resp.getDataString("low"));
		((TextView)mActivity.findViewById(R.id.txt_bwh_23)).setText(resp.getDataString("w52_low"));
		((TextView)mActivity.findViewById(R.id.txt_bwh_31)).setText(resp.getDataString("total_share"));
		((TextView)mActivity.findViewById(R.id.txt_bwh_32)).setText(resp.getDataString("mkt_amt"));
		((TextView)mActivity.findViewById(R.id.txt_bwh_33)).setText(resp.getDataString("float_share"));
		((TextView)mActivity.findViewById(R.id.txt_bwh_41)).setText(resp.getDataString("pe_ttm"));
		((TextView)mActivity.findViewById(R.id.txt_bwh_42)).setText(resp.getDataString("pb_ttm"));
		((TextView)mActivity.findViewById(R.id.txt_bwh_43)).setText(resp.getDataString("yield_rate"));
		
		childAfterSuccess(resp);
	}
	
	protected void childAfterSuccess(Response resp){
		//do nothing here
	}

	@Override
	protected String doTask(String... params) {
		return HttpUtil.postSync("http://www.stockapp.example/api/v1/stocks/query_bwh.json", new Request(mContext,
				"stk_code", params[0]).getParams());
	}
}
