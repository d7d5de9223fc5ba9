/*
 * Fills the local county table once per install. On the getCountyList action it stops at once if
 * the stored county flag is "1"; otherwise it creates the table, fetches the region list in a
 * background task, writes it through CountyDao, sets the flag and stops itself.
 */
package com.alteto.jiucai.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.fastjson.JSONArray;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.dao.CountyDao;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.DBHelper;
import com.alteto.jiucai.util.HttpUtil;

public class RegionService extends Service {

	public static final String GET_COUNTY_LIST = "com.alteto.jiucai.RegionService.getCountyList";

	SessionManager mSessionMgr;
	
	@Override
	public void onStart(final Intent intent, final int startId) {
		if (intent == null) {
			this.stopSelf();
		} else {
			mSessionMgr = SessionManager.getInstance(this);
			if (GET_COUNTY_LIST.equals(intent.getAction())) {
				// A flag of "1" means a previous download has already been stored, so nothing is
				// fetched again.
				if("1".equals(mSessionMgr.getCountyFlag())){
					this.stopSelf();
					return;
				}
				// The table is created before the task starts so the later insert has a table to
				// fill.
				DBHelper dh = DBHelper.initDBHelper(this);
				dh.createCountyTable(dh.getWritableDatabase());
				dh.close();
				new QueryRegionTask(this).execute(); 
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	class QueryRegionTask extends MyAsyncTask {

		public QueryRegionTask(Context ctx) {
			super(ctx, false);
		}

		@Override
		protected String doTask(String... params) {
			return HttpUtil.postSync("https://www.stockapp.example/api/v1/regions/list.json", new Request(mContext).getParams());
		}

		@Override
		protected void onBizSuccess(Response resp) {
			JSONArray array = resp.getDataJSONArray("counties");
			CountyDao.insertCounties(mContext, array);
			// The flag is set only after insertCounties returns, so an insert that throws leaves
			// it "0" and the next start retries the download.
			mSessionMgr.setCountyFlag("1");
			((Service) mContext).stopSelf();
		}

	}
	
}
