/*
 * Requests the user's favourite stocks with favourite type Stock, without a progress dialog; it
 * handles no reply itself, so any use of the result lies in a subclass.
 */
package com.alteto.jiucai.task;

import android.content.Context;

import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.util.HttpUtil;

public class GetStockMineTask extends MyAsyncTask {
	
	public GetStockMineTask(Context ctx) {
		super(ctx, false);
	}

	@Override
	protected String doTask(String... params) {
		return HttpUtil.postSync("http://www.stockapp.example/api/v1/favs/list_stock.json", new Request(mContext, "fav_type",
				"Stock").getParams());
	}
}
