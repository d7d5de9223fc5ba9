/*
 * Loads the signed-in user's profile under a progress dialog, copies it into the session, and then
 * calls a hook that receives both the session and the reply.
 */
package com.alteto.jiucai.task;

import android.content.Context;

import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.util.HttpUtil;

public class QueryUserInfoTask extends MyAsyncTask {
	
	public QueryUserInfoTask(Context context) {
		super(context);
	}

	@Override
	protected void onBizSuccess(Response resp) {
		// Get session and user id
		SessionManager session = SessionManager.getInstance(mContext);
		// Arguments are key/value pairs: each camel-case session key is filled from the snake-case
		// field of the reply. The id comes from the session itself, not the reply, so the stored
		// profile keeps the current user's id.
		session.updateUserProfiles("id", session.getUserId(),
				"custNo", resp.getDataString("cust_no"),
				"acctName", resp.getDataString("acct_name"),
				"nickname", resp.getDataString("nickname"),
				"certName", resp.getDataString("cert_name"),
				"certNo", resp.getDataString("cert_no"),
				"mobileNo", resp.getDataString("mobile_no"),
				"stkTrader", resp.getDataString("stk_trader"),
				"sex", resp.getDataString("sex"),
				"mobileFlag", resp.getDataString("mobile_flag"),
				"emailFlag", resp.getDataString("email_flag"),
				"bindFlag", resp.getDataString("bind_flag"),
				"openFlag", resp.getDataString("open_flag"),
				"bindMsg", resp.getDataString("bind_msg"), 
				"openMsg", resp.getDataString("open_msg"), 
				"avatarUrl", resp.getDataString("avatar_url"),
				"regionId", resp.getDataString("region_id"),
				"regionName", resp.getDataString("region_name"),
				"awardMethod", resp.getDataString("award_method"));
		
		// Called after the profile update, so overrides can read the new values from the session.
		childAfterSuccess(session, resp);
	}
	
	protected void childAfterSuccess(SessionManager session, Response resp){
		//do nothing here
	}

	@Override
	protected String doTask(String... params) {
		return HttpUtil.postSync("https://www.stockapp.example/api/v1/users/get_userinfo.json", new Request(mContext).getParams());
	}
}
