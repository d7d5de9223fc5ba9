/*
 * Runs once when the process starts. It registers the crash handler and configures the analytics
 * agent with debug mode, online config and a 30-second session continuation. It then creates the
 * database on first launch and starts two background services by action name, limited to this
 * package.
 */
package com.alteto.jiucai.app;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

import com.alteto.jiucai.handler.CrashHandler;
import com.alteto.jiucai.util.DBHelper;
import com.alteto.jiucai.util.PrefUtil;
import com.umeng.analytics.MobclickAgent;

public class ClientApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册崩溃日志处理handler
		crashHandler.setCrashHandler(getApplicationContext());
		MobclickAgent.setDebugMode(true);
		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.setSessionContinueMillis(30000);
		this.initDatabase();
		this.startRefreshStock();
		this.startGetCounty();
	}

	/**
	 * 初始化数据库，如果是第一次启动的时候创建表
	 */
	private void initDatabase() {
		// A flag of "0", which is also the default when absent, means first launch. The database
		// is opened writable once and the flag is then set to "1", so later launches skip this
		// step.
		String isFirstTime = PrefUtil
				.getString(getApplicationContext(), "isFirstTime", "0");
		if ("0".equals(isFirstTime)) {
			DBHelper.initDBHelper(this.getApplicationContext())
					.getWritableDatabase();
			PrefUtil.putString(getApplicationContext(), "isFirstTime", "1");
		}
	}

	/**
	 * 开启股票刷新服务
	 */
	private void startRefreshStock() {
		Intent i = new Intent("com.alteto.jiucai.StockService.refreshStockList");
		// Restricting the implicit intent to this app's package is required on Android 5.0 and
		// later to start a service by action.
		i.setPackage(getPackageName());
		this.startService(i);
	}
	
	/**
	 * 开启获取区县列表服务
	 */
	private void startGetCounty() {
		Intent i = new Intent("com.alteto.jiucai.RegionService.getCountyList");
		i.setPackage(getPackageName());
		this.startService(i);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
}
