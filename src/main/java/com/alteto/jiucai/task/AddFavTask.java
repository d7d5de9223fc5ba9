/*
 * Posts a favourite of a type and item id fixed at construction, without a progress dialog; no
 * callback is overridden, so a successful reply does nothing further and errors surface only
 * through the base task's toasts.
 */
package com.alteto.jiucai.task;

import android.content.Context;

import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class AddFavTask extends MyAsyncTask {
	
	private String mFavType;
	private String mFavableId;
	
	public AddFavTask(Context context, String favType, String favableId) {
		super(context, false);
		mFavType = favType;
		mFavableId = favableId;
	}
	
	@Override
	protected String doTask(String... params) {
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("fav_type", mFavType);
		extras.put("favable_id", mFavableId);
		return HttpUtil.postSync("https://www.stockapp.example/api/v1/favs/add_fav.json", new Request(mContext, extras).getParams());
	}
}
