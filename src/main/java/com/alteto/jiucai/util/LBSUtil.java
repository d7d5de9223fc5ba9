/*
 * Constructing the object starts a Baidu location client in battery-saving mode, with GCJ-02
 * coordinates and a 1000 ms request interval. The first non-null fix is written as latitude and
 * longitude strings into the SessionManager singleton, and the client is then stopped.
 */
package com.alteto.jiucai.util;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.alteto.jiucai.session.SessionManager;

/**
 * 基于百度的LBS定位
 * 
 */
public class LBSUtil {

	private Context mContext;
	private LocationClient mLocationClient = null;

	public LBSUtil(Context context) {
		mContext = context;
		mLocationClient = new LocationClient(mContext);
		// myListener is a field initializer, which runs before this constructor body, so it is
		// already non-null here; it is registered before start() so the first fix reaches it.
		mLocationClient.registerLocationListener(myListener);
		setLocationOpts();
		mLocationClient.start();
		Log.v("LBSUtil", "开始百度定位");
	}

	/**
	 * 设置定位参数
	 */
	private void setLocationOpts() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式
		option.setCoorType("gcj02"); // 返回的定位结果坐标类型为gcj02
		option.setScanSpan(1000);// 设置发起定位请求的间隔时间为1000ms
		option.setIsNeedAddress(false);// 返回的定位结果不包含地址信息
		mLocationClient.setLocOption(option);
	}

	/**
	 * 实现定位回调监听，收到一次位置后即停止定位
	 */
	class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Receive Location
			if (location != null) {
				double lat = location.getLatitude();
				double lon = location.getLongitude();
				Log.v("LBSUtil", "latitude=" + lat);
				Log.v("LBSUtil", "longitude=" + lon);
				SessionManager sessionManager = SessionManager.getInstance(mContext);
				// The coordinates are stored as text by string concatenation, so 39.9 becomes
				// "39.9".
				sessionManager.setLbsLatitude(lat + "");
				sessionManager.setLbsLongitude(lon + "");
				// A null location skips this block, so the client keeps polling every 1000 ms
				// until a real fix arrives.
				if (mLocationClient != null) {
					mLocationClient.stop();
					Log.v("LBSUtil", "停止百度定位");
				}
			}
		}
	}

	private BDLocationListener myListener = new MyLocationListener();
}
