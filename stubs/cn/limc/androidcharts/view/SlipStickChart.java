/*
 * Sticks here are only kept and counted for touch indexes, while the library chart draws them.
 */
package cn.limc.androidcharts.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.limc.androidcharts.entity.IStickEntity;
import cn.limc.androidcharts.entity.ListChartData;

/**
 * Stand-in for limc's Android-Charts SlipStickChart: a stick chart view that keeps its sticks and
 * settings and draws nothing.
 */
public class SlipStickChart extends GridChart {
	protected ListChartData<IStickEntity> mStickData;
	protected int mStickSpacing;
	/** true为分时图（日期为HHmm时间），false为日K等（日期为yyyyMMdd） */
	protected boolean mFenshiView;

	public SlipStickChart(Context context) {
		super(context);
	}

	public SlipStickChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlipStickChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getDataSize() {
		return mStickData == null ? 0 : mStickData.size();
	}

	public void setStickData(ListChartData<IStickEntity> stickData) {
		mStickData = stickData;
	}

	public void setStickSpacing(int spacing) {
		mStickSpacing = spacing;
	}

	public void setFenshiView(boolean fenshiView) {
		mFenshiView = fenshiView;
	}
}
