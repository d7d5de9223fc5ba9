/*
 * Sends one vote request for a votable item and lets subclasses react to a successful reply.
 * doTask builds the form fields from the four constructor values and posts them synchronously
 * through HttpUtil. On a successful business reply, onBizSuccess hands the response to
 * childAfterSuccess, which subclasses override.
 */
package com.alteto.jiucai.task;

import android.content.Context;
import android.view.View;

import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 投票（赞/扩散）：flag为"1"投票、"0"取消，category为"up"或"share"
 */
public class VoteTask extends MyAsyncTask {

	private String mVotableId;
	private String mVotableType;
	private String mFlag;
	private String mCategory;

	/**
	 * @param view 触发投票的控件，可为null；界面由调用者在childAfterSuccess中刷新
	 */
	public VoteTask(Context ctx, String id, String type, String flag, String category, View view) {
		super(ctx, false);
		mVotableId = id;
		mVotableType = type;
		mFlag = flag;
		mCategory = category;
	}

	@Override
	protected void onBizSuccess(Response resp) {
		childAfterSuccess(resp);
	}

	@Override
	protected String doTask(String... params) {
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("votable_id", mVotableId);
		extras.put("votable_type", mVotableType);
		extras.put("flag", mFlag);
		extras.put("category", mCategory);
		// postSync throws IllegalStateException when the request yields no body, so this never
		// returns null.
		return HttpUtil.postSync("http://www.stockapp.example/api/v1/votes/create.json", new Request(mContext, extras).getParams());
	}

	protected void childAfterSuccess(Response resp){
		//do nothing here
	}
}
