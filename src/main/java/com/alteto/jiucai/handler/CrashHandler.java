/*
 * Process-wide handler for uncaught exceptions: once setCrashHandler installs it, a crash is
 * written to storage by CrashUtils, the user is logged out and the process ends.
 */
package com.alteto.jiucai.handler;

import android.content.Context;

import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.util.CrashUtils;

/**
 * 负责应用抓空异常处理类
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler{
	//Global handler
	private static CrashHandler mCrashHandler = new CrashHandler();
	private Context mContext;
	
	public static CrashHandler getInstance(){
		return mCrashHandler;
	}
	
	/**
	 * Must run before any crash, since uncaughtException relies on mContext.
	 */
	public void setCrashHandler(Context context){
		mContext = context;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		CrashUtils.saveCrashInfoToSDCard(mContext, ex);
		
		//并且退出登录
		SessionManager sessionManager = SessionManager.getInstance(mContext);
		sessionManager.logout();

		// Exits with status 0.
		System.exit(0);
	}
  
}
