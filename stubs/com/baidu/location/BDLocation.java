package com.baidu.location;

/**
 * Stand-in for Baidu's location SDK BDLocation: a position fix (latitude, longitude).
 */
public class BDLocation {
	private final double mLatitude;
	private final double mLongitude;

	public BDLocation(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
