/*
 * Fetches signed account-opening data without a progress dialog, hands it to the SDK through
 * startKH, and then calls an empty hook for subclasses.
 */
package com.alteto.jiucai.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.util.HttpUtil;
import com.thinkive.android.integrate.kh.ThinkiveKHManager;

import java.net.URLEncoder;

public class OpenAcctTask extends MyAsyncTask {
	
	public OpenAcctTask(Context context) {
		super(context, false);
	}

	@Override
	protected void onBizSuccess(Response resp) {
		JSONObject json = new JSONObject();
		try {
			// Both values are URL-encoded as UTF-8 before being put into the JSON object; if
			// either step throws, the error is logged and only the keys put before it are sent.
			json.put("data", URLEncoder.encode(resp.getDataString("data"), "UTF-8"));
			json.put("sign", URLEncoder.encode(resp.getDataString("sign"), "UTF-8"));
		} catch (Exception e) {
			Log.e("OpenAcctTask", e.getMessage());
		}

		// Start KH SDK
		Bundle bundle = new Bundle();
		// The SDK receives the JSON as a string under DATA, alongside a fixed package name.
		bundle.putString("PACKAGE", "com.zhongshan");
		bundle.putString("DATA", json.toJSONString());
		ThinkiveKHManager.getInstance().startKH(mContext, bundle);
		
		childAfterSuccess(resp);
	}
	
	protected void childAfterSuccess(Response resp){
		//do nothing here
	}

	@Override
	protected String doTask(String... params) {
		return HttpUtil.postSync("https://www.stockapp.example/api/v1/tms/open.json", new Request(mContext).getParams());
	}
}
