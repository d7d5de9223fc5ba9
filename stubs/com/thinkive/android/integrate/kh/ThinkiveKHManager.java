package com.thinkive.android.integrate.kh;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Thinkive account-opening SDK's ThinkiveKHManager: takes the account-opening
 * data the app hands over and only logs it; no account-opening screens, no network.
 */
public class ThinkiveKHManager {
	private static final ThinkiveKHManager sInstance = new ThinkiveKHManager();

	private ThinkiveKHManager() {
	}

	public static ThinkiveKHManager getInstance() {
		return sInstance;
	}

	/** 开户入口：params中PACKAGE为券商包名，DATA为开户数据 */
	public void startKH(Context context, Bundle params) {
		Log.i("ThinkiveKHManager", "startKH package=" + params.getString("PACKAGE")
				+ " data=" + params.getString("DATA"));
	}
}
