/*
 * Refreshes the local stock list at most once per calendar day. On the refreshStockList action it
 * asks SessionManager whether a sync is due, then downloads the list in a background task,
 * replaces the table through StockDao, records today's date and stops itself.
 */
package com.alteto.jiucai.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.fastjson.JSONArray;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.dao.StockDao;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.HttpUtil;

public class StockService extends Service {

	public static final String REFRESH_STOCK_LIST = "com.alteto.jiucai.StockService.refreshStockList";
	public static final String QQ_SHARE = "com.alteto.jiucai.StockService.qqShare";

	SessionManager mSessionMgr;
	
	@Override
	public void onStart(final Intent intent, final int startId) {
		if (intent == null) {
			this.stopSelf();
		} else {
			mSessionMgr = SessionManager.getInstance(this);
			if (REFRESH_STOCK_LIST.equals(intent.getAction())) {
				// When today's sync is already recorded the service stops without any network
				// call.
				if(!mSessionMgr.shouldSyncStock()){
					this.stopSelf();
					return;
				}
				new DownloadStockTask(this).execute(); 
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	class DownloadStockTask extends MyAsyncTask {

		public DownloadStockTask(Context ctx) {
			super(ctx, false);
		}

		@Override
		protected String doTask(String... params) {
			return HttpUtil.postSync("https://www.stockapp.example/api/v1/stocks/list.json", (new Request(mContext)).getParams());
		}

		@Override
		protected void onBizSuccess(Response resp) {
			JSONArray array = resp.getDataJSONArray("stocks");
			StockDao.insertStocks(mContext, array);
			// Today's date is stored after the insert completes, so a failed insert leaves the old
			// date and the next start tries again.
			mSessionMgr.setSyncStockTime();
			((Service) mContext).stopSelf();
		}

	}

}
