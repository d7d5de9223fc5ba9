/*
 * Posts to a caller-given URL under a progress dialog, with a stock code when one was given, and
 * opens the trade screen with the returned URL and the trade method.
 */
package com.alteto.jiucai.task;

import android.content.Context;
import android.text.TextUtils;

import com.alteto.jiucai.StockTradeActivity;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.TeslaUtil;

public class TradeUrlTask extends MyAsyncTask {
	
	String url;
	String tradeMethod;
	String stkCode;
	
	public TradeUrlTask(Context context, String url, String tradeMethod, String... stkCodes) {
		super(context);
		this.url = url;
		this.tradeMethod = tradeMethod;
		// Only the first code is used, with its first two characters dropped, so XY123456 is sent
		// as 123456. A code shorter than two characters makes substring throw here.
		if (stkCodes.length > 0) {
			this.stkCode = stkCodes[0].substring(2);
		}
	}

	@Override
	protected void onBizSuccess(Response resp) {
		TeslaUtil.gotoActivity(mContext, StockTradeActivity.class, "url",
				resp.getDataString("url"), "trade", this.tradeMethod);
	}

	@Override
	protected String doTask(String... params) {
		Request request = null;
		if (TextUtils.isEmpty(stkCode)) {
			request = new Request(mContext);
		} else {
			request = new Request(mContext, "stk_code", this.stkCode);
		}
		return HttpUtil.postSync(this.url, request.getParams());
	}
}
