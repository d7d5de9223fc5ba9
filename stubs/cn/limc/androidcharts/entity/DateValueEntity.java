package cn.limc.androidcharts.entity;

/**
 * Stand-in for limc's Android-Charts DateValueEntity: one point (value at a date) of a line.
 */
public class DateValueEntity {
	private final float mValue;
	private final int mDate;

	public DateValueEntity(float value, int date) {
		mValue = value;
		mDate = date;
	}

	public float getValue() {
		return mValue;
	}

	public int getDate() {
		return mDate;
	}
}
