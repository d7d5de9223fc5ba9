/*
 * Checks for a current bulletin without a progress dialog. When the reply says one exists, it
 * shows the bulletin in a dialog whose only button, labelled as don't-show, records it by posting
 * it as a Bulletin favourite.
 */
package com.alteto.jiucai.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alteto.jiucai.R;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.util.HttpUtil;

public class LatestBulletinTask extends MyAsyncTask {
	
	public LatestBulletinTask(Context ctx) {
		super(ctx, false);
	}

	@Override
	protected String doTask(String... params) {
		return HttpUtil.postSync("http://www.stockapp.example/api/v1/bulletins/latest.json", new Request(mContext).getParams());
	}

	@Override
	protected void onBizSuccess(Response resp) {
		boolean exist = resp.getDataBoolean("exist");
		if (exist) {
			// Final so the click listener can capture it.
			final String bulletinId = resp.getDataString("bulletin_id");
			
            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
            							.setTitle(R.string.lbl_title_bulletin)
                						.setMessage(resp.getDataString("content"))  
                						.setPositiveButton(R.string.lbl_dont_show, new DialogInterface.OnClickListener() {  
                							public void onClick(DialogInterface dialog, int which) {
                								// The favourite is posted in its own task with no
                								// progress dialog, and the dialog closes at once
                								// without waiting for it.
                								new AddFavTask(mContext, "Bulletin", bulletinId)
                    								.execute();
                								
                								dialog.dismiss();
                							}  
                						}).show();
		}
	}
}
