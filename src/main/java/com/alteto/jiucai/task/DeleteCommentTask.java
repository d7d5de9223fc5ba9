/*
 * Deletes one comment by its id under a progress dialog and, when the server reports success,
 * toasts a confirmation and calls an empty hook for subclasses.
 */
package com.alteto.jiucai.task;

import android.content.Context;

import com.alteto.jiucai.R;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.ToastUtil;

public class DeleteCommentTask extends MyAsyncTask {
	private String mCid;
	
	public DeleteCommentTask(Context ctx, String cid) {
		super(ctx);
		mCid = cid;
	}

	@Override
	protected void onBizSuccess(Response resp) {
		ToastUtil.show(mContext, R.string.lbl_delete_comment_ok);
		childAfterSuccess(resp);
	}

	@Override
	protected String doTask(String... params) {
		// This Request form takes a single key and value instead of a map.
		return HttpUtil.postSync("https://www.stockapp.example/api/v1/comments/delete.json", new Request(mContext,
				"comment_id", mCid).getParams());
	}
	
	protected void childAfterSuccess(Response resp){
		//do nothing here
	}
}
