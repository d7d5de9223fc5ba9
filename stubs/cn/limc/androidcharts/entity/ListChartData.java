package cn.limc.androidcharts.entity;

import java.util.List;

/**
 * Stand-in for limc's Android-Charts ListChartData: the data items of a chart, backed by a
 * list.
 */
public class ListChartData<T> {
	private final List<T> mData;

	public ListChartData(List<T> data) {
		mData = data;
	}

	public int size() {
		return mData.size();
	}
}
