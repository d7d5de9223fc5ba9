package cn.limc.androidcharts.entity;

/**
 * Stand-in for limc's Android-Charts OHLCEntity: one candle (open, high, low, close) at a date.
 */
public class OHLCEntity extends StickEntity {
	private final double mOpen;
	private final double mClose;

	public OHLCEntity(double open, double high, double low, double close, int date) {
		super(high, low, date);
		mOpen = open;
		mClose = close;
	}

	public double getOpen() {
		return mOpen;
	}

	public double getClose() {
		return mClose;
	}
}
