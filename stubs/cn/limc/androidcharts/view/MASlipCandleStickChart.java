package cn.limc.androidcharts.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.limc.androidcharts.entity.DateValueEntity;
import cn.limc.androidcharts.entity.LineEntity;

import java.util.List;

/**
 * Stand-in for limc's Android-Charts MASlipCandleStickChart: a candle chart (OHLCEntity sticks)
 * with moving-average lines; keeps its data, lines and colours and draws nothing.
 */
public class MASlipCandleStickChart extends SlipStickChart {
	protected List<LineEntity<DateValueEntity>> mLinesData;
	protected int mPositiveStickBorderColor;
	protected int mPositiveStickFillColor;
	protected int mNegativeStickBorderColor;
	protected int mNegativeStickFillColor;

	public MASlipCandleStickChart(Context context) {
		super(context);
	}

	public MASlipCandleStickChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MASlipCandleStickChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public List<LineEntity<DateValueEntity>> getLinesData() {
		return mLinesData;
	}

	public void setLinesData(List<LineEntity<DateValueEntity>> linesData) {
		mLinesData = linesData;
	}

	/** 阳线边框颜色 */
	public void setPositiveStickBorderColor(int color) {
		// All four candle colours are only stored: the library chart paints rising and falling
		// candles with them, and this stub paints nothing.
		mPositiveStickBorderColor = color;
	}

	/** 阳线填充颜色 */
	public void setPositiveStickFillColor(int color) {
		mPositiveStickFillColor = color;
	}

	/** 阴线边框颜色 */
	public void setNegativeStickBorderColor(int color) {
		mNegativeStickBorderColor = color;
	}

	/** 阴线填充颜色 */
	public void setNegativeStickFillColor(int color) {
		mNegativeStickFillColor = color;
	}
}
