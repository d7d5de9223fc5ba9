package cn.limc.androidcharts.entity;

/**
 * Stand-in for limc's Android-Charts StickEntity: a stick from low to high at a date.
 */
public class StickEntity implements IStickEntity {
	private final double mHigh;
	private final double mLow;
	private final int mDate;

	public StickEntity(double high, double low, int date) {
		mHigh = high;
		mLow = low;
		mDate = date;
	}

	@Override
	public double getHigh() {
		return mHigh;
	}

	@Override
	public double getLow() {
		return mLow;
	}

	@Override
	public int getDate() {
		return mDate;
	}
}
