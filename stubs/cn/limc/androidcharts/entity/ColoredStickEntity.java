package cn.limc.androidcharts.entity;

/**
 * Stand-in for limc's Android-Charts ColoredStickEntity: a stick with its own colour.
 */
public class ColoredStickEntity extends StickEntity {
	private final int mColor;

	public ColoredStickEntity(double high, double low, int date, int color) {
		super(high, low, date);
		mColor = color;
	}
}
