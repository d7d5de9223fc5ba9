package cn.limc.androidcharts.view;

import android.graphics.PointF;

/**
 * Stand-in for limc's Android-Charts ITouchable: a chart that reports touches with the index of
 * the data item under them.
 */
public interface ITouchable {

	/** 触摸回调；index为触摸处数据项在全部数据中的下标 */
	interface OnTouchGestureListener {
		void onTouchDown(PointF touchPoint, int index);

		void onTouchMoved(PointF touchPoint, int index);

		void onTouchUp(PointF touchPoint, int index);
	}

	void setOnTouchGestureListener(OnTouchGestureListener listener);
}
