/*
 * Lines here are only kept and counted for touch indexes, while the library chart also draws them.
 */
package cn.limc.androidcharts.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.limc.androidcharts.entity.DateValueEntity;
import cn.limc.androidcharts.entity.LineEntity;

import java.util.List;

/**
 * Stand-in for limc's Android-Charts SlipLineChart: a line chart view that keeps its lines and
 * settings and draws nothing.
 */
public class SlipLineChart extends GridChart {
	protected List<LineEntity<DateValueEntity>> mLinesData;
	protected boolean mDisplayCrossYTextOnTouch;
	/** 昨收价（分时图的基准线） */
	protected double mPreClose;

	public SlipLineChart(Context context) {
		super(context);
	}

	public SlipLineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlipLineChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 各条线点数相同，取第一条线的点数 */
	@Override
	protected int getDataSize() {
		if (mLinesData == null || mLinesData.isEmpty() || mLinesData.get(0).getLineData() == null) {
			return 0;
		}
		return mLinesData.get(0).getLineData().size();
	}

	public void setLinesData(List<LineEntity<DateValueEntity>> linesData) {
		mLinesData = linesData;
	}

	public void setDisplayCrossYTextOnTouch(boolean display) {
		mDisplayCrossYTextOnTouch = display;
	}

	public void setPreClose(double preClose) {
		mPreClose = preClose;
	}
}
