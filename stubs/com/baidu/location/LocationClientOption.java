package com.baidu.location;

/**
 * Stand-in for Baidu's location SDK LocationClientOption: the settings of a LocationClient.
 * Only the scan span changes what the stand-in does; the rest are kept as given.
 */
public class LocationClientOption {

	/** 定位模式 */
	public enum LocationMode {
		Battery_Saving
	}

	LocationMode mLocationMode;
	String mCoorType;
	int mScanSpan;
	boolean mIsNeedAddress;

	public void setLocationMode(LocationMode mode) {
		mLocationMode = mode;
	}

	/** 坐标类型（本替身返回设备原始坐标，不做转换） */
	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	/** 定位间隔（毫秒），小于1000时只定位一次 */
	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	/**
	 * Ignored here, since this stub's BDLocation carries no address.
	 */
	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}
}
