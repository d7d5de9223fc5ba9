package cn.limc.androidcharts.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for limc's Android-Charts ColoredSlipStickChart: a stick chart whose sticks carry
 * their own colours (ColoredStickEntity); draws nothing.
 */
public class ColoredSlipStickChart extends SlipStickChart {

	public ColoredSlipStickChart(Context context) {
		super(context);
	}

	public ColoredSlipStickChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColoredSlipStickChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
