/*
 * Queries a role by a name and scope fixed at construction, without a progress dialog; a
 * successful reply goes straight to an empty hook, so all handling lies in subclasses.
 */
package com.alteto.jiucai.task;

import android.content.Context;

import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class QueryRoleTask extends MyAsyncTask {
	String mRoleName;
	String mRoleScope;
	
	public QueryRoleTask(Context ctx, String roleName, String roleScope) {
		super(ctx, false);
		mRoleName = roleName;
		mRoleScope = roleScope;
	}

	@Override
	protected void onBizSuccess(Response resp) {
		childAfterSuccess(resp);
	}
	
	/**
	 * Runs only when the server reports success.
	 */
	protected void childAfterSuccess(Response resp){
		//do nothing here
	}

	@Override
	protected String doTask(String... params) {
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("role_name", mRoleName);
		extras.put("scope", mRoleScope);
		Request req = new Request(mContext, extras);
		return HttpUtil.postSync("http://www.stockapp.example/api/v1/roles/query.json", req.getParams());
	}
}
