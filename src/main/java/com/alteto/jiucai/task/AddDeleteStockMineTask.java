/*
 * Adds a stock to, or removes it from, the user's favourite list without a progress dialog, with
 * the endpoint chosen by the flag given at construction. On a successful reply it shows a matching
 * toast, swaps the button's plus/minus icon and then calls an empty hook that subclasses can
 * override. Failures are reported only through the base task's toasts.
 */
package com.alteto.jiucai.task;

import android.content.Context;
import android.widget.Button;

import com.alteto.jiucai.R;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class AddDeleteStockMineTask extends MyAsyncTask {

	/**
	 * Fixed for the task's life; it picks the endpoint, the toast text and the icon that follows.
	 */
	private boolean mAddFlag = false;
	private Button mButton;
	
	public AddDeleteStockMineTask(Context ctx, boolean addFlag, Button button) {
		super(ctx, false);
		this.mAddFlag = addFlag;
		this.mButton = button;
	}

	@Override
	protected void onBizSuccess(Response resp) {
		ToastUtil.show(mContext, 
				mAddFlag ? R.string.lbl_add_stock_fav_ok : R.string.lbl_delete_stock_fav_ok);
		
		refreshBtnPlusMinus();		
		childAfterSuccess(resp);
	}

	@Override
	protected String doTask(String... params) {
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("fav_type", "Stock");
		// The stock code must be the first argument passed to execute.
		extras.put("code", params[0]);

		Request req = new Request(mContext, extras);
		return mAddFlag ? HttpUtil.postSync("https://www.stockapp.example/api/v1/favs/add_stock.json", req.getParams()) 
				: HttpUtil.postSync("https://www.stockapp.example/api/v1/favs/delete_stock.json",req.getParams());
	}
	
	protected void childAfterSuccess(Response resp){
		//do nothing here
	}

	private void refreshBtnPlusMinus() {
		if (mButton != null) {
			if (mAddFlag) {
				mButton.setBackgroundResource(R.drawable.ic_minus_38);
			} else {
				mButton.setBackgroundResource(R.drawable.ic_plus_38);
			}
		}
	}
}
