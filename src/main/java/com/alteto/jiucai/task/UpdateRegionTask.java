/*
 * Saves the user's chosen region on the server under a progress dialog. On success it stores the
 * region id and name from the reply in the session, then calls an empty hook.
 */
package com.alteto.jiucai.task;

import android.content.Context;

import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class UpdateRegionTask extends MyAsyncTask {
	
	private String mCountyId;
	
	public UpdateRegionTask(Context ctx, String countyId) {
		super(ctx, true);
		mCountyId = countyId;
	}
	
	@Override
	protected String doTask(String... params) {
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("region_id", mCountyId);
		return HttpUtil.postSync("https://www.stockapp.example/api/v1/users/update_region.json", new Request(mContext, extras).getParams());
	}

	@Override
	protected void onBizSuccess(Response resp) {
		// Store the new region in the session
		SessionManager sessionManager = SessionManager.getInstance(mContext);
		// The stored id is the one the server returns, not mCountyId.
		sessionManager.updateUserProfiles("regionId", resp.getDataString("region_id"), 
					"regionName", resp.getDataString("region_name"));
		
		// Runs after the session update, so overrides see the new region.
		childAfterSuccess(resp);
	}
	
	protected void childAfterSuccess(Response resp){
		//do nothing here
	}
}
