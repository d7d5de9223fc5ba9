/*
 * Creates a comment under a progress dialog, sending the target id and type, the text and a
 * category fixed at construction; on a successful reply it toasts a confirmation and then calls an
 * empty hook that subclasses override.
 */
package com.alteto.jiucai.task;

import android.content.Context;

import com.alteto.jiucai.R;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class CreateCommentTask extends MyAsyncTask {
	
	private String mCommentableId;
	private String mCommentableType;
	private String mContent;
	private String mCommentCat; 
	
	public CreateCommentTask(Context ctx, String cmtId, String cmtType, String cmtContent, String cmtCat) {
		// The single-argument base constructor turns the progress dialog on.
		super(ctx);
		mCommentableId = cmtId;
		mCommentableType = cmtType;
		mContent = cmtContent;
		mCommentCat = cmtCat;
	}

	@Override
	protected void onBizSuccess(Response resp) {
		ToastUtil.show(mContext, R.string.lbl_create_comment_ok);
		childAfterSuccess(resp);
	}

	@Override
	protected String doTask(String... params) {
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("commentable_id", mCommentableId);
		extras.put("commentable_type", mCommentableType);
		extras.put("content", mContent);
		extras.put("category", mCommentCat);

		Request req = new Request(mContext, extras);
		return HttpUtil.postSync("https://www.stockapp.example/api/v1/comments/create.json", req.getParams());
	}
	
	/**
	 * Runs after the toast, and only when the server reports success.
	 */
	protected void childAfterSuccess(Response resp){
		//do nothing here
	}
}
