package cn.limc.androidcharts.entity;

import java.util.List;

/**
 * Stand-in for limc's Android-Charts LineEntity: one line of a chart (its points, colour and
 * title).
 */
public class LineEntity<T> {
	private List<T> mLineData;
	private int mLineColor;
	private String mTitle;

	public List<T> getLineData() {
		return mLineData;
	}

	public void setLineData(List<T> lineData) {
		mLineData = lineData;
	}

	public void setLineColor(int lineColor) {
		mLineColor = lineColor;
	}

	public void setTitle(String title) {
		mTitle = title;
	}
}
