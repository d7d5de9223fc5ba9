package com.baidu.location;

/**
 * Stand-in for Baidu's location SDK BDLocationListener: receives the fixes of a LocationClient.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
