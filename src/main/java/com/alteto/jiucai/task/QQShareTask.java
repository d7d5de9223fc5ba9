/*
 * Reports a share of a stock to a platform. ignoreError stops business errors from being toasted,
 * and the reply is parsed even after a network or request failure.
 */
package com.alteto.jiucai.task;

import android.content.Context;

import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class QQShareTask extends MyAsyncTask {
	
	public QQShareTask(Context ctx) {
		super(ctx, false, true);
	}
	
	@Override
	protected String doTask(String... params) {
		Map<String, String> extras = new HashMap<String, String>();
		// execute needs the stock code and then the platform as its first two arguments.
		extras.put("stk_code", params[0]);
		extras.put("platform", params[1]);
		
		return HttpUtil.postSync("http://www.stockapp.example/api/v1/stocks/openshare.json", new Request(mContext, extras).getParams());
	}
}
