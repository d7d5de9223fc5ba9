/*
 * Nothing here overrides drawing, unlike the library view, which paints its grid, axes, borders
 * and titles from these fields. So the colour, font, padding, axis-position and latitude/longitude
 * setters only store their values.
 */
package cn.limc.androidcharts.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for limc's Android-Charts GridChart: keeps the grid and axis settings and the shown
 * range, draws nothing, and tells its touch listener the index of the data item under a touch
 * (the touch's x over the chart width times the number of shown items, counted from the first
 * shown one).
 */
public abstract class GridChart extends View implements ITouchable {
	protected int mAxisXColor;
	protected int mAxisYColor;
	protected int mBorderColor;
	protected int mLatitudeColor;
	protected int mLongitudeColor;
	protected int mLatitudeFontColor;
	protected int mLongitudeFontColor;
	protected int mLongitudeFontSize;
	protected int mLatitudeNum;
	protected int mLongitudeNum;
	protected boolean mDisplayLatitude;
	protected boolean mDisplayLongitude;
	protected boolean mDisplayLatitudeTitle;
	protected boolean mDisplayLongitudeTitle;
	protected float mDataQuadrantPaddingTop;
	protected float mDataQuadrantPaddingBottom;
	protected float mDataQuadrantPaddingLeft;
	protected float mDataQuadrantPaddingRight;
	protected float mAxisYTitleQuadrantWidth;
	protected float mAxisXTitleQuadrantHeight;
	protected int mAxisXPosition;
	protected int mAxisYPosition;
	protected boolean mDisplayCrossYOnTouch;
	protected PointF mTouchPoint;

	protected double mMaxValue;
	protected double mMinValue;
	protected int mDisplayFrom;
	protected int mDisplayNumber;
	protected int mMinDisplayNumber;
	protected int mZoomBaseLine;

	private OnTouchGestureListener mOnTouchGestureListener;

	public GridChart(Context context) {
		super(context);
	}

	public GridChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 数据项总数 */
	protected abstract int getDataSize();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
				&& action != MotionEvent.ACTION_UP) {
			return super.onTouchEvent(event);
		}
		mTouchPoint = new PointF(event.getX(), event.getY());
		int shown = Math.min(mDisplayNumber, getDataSize() - mDisplayFrom);
		if (mOnTouchGestureListener != null && shown > 0 && getWidth() > 0) {
			int offset = (int) (event.getX() / getWidth() * shown);
			int index = mDisplayFrom + Math.max(0, Math.min(shown - 1, offset));
			if (action == MotionEvent.ACTION_DOWN) {
				mOnTouchGestureListener.onTouchDown(mTouchPoint, index);
			} else if (action == MotionEvent.ACTION_MOVE) {
				mOnTouchGestureListener.onTouchMoved(mTouchPoint, index);
			} else {
				mOnTouchGestureListener.onTouchUp(mTouchPoint, index);
			}
		}
		invalidate();
		return true;
	}

	@Override
	public void setOnTouchGestureListener(OnTouchGestureListener listener) {
		mOnTouchGestureListener = listener;
	}

	/** 触摸点（另一个图表联动时设置） */
	public void setTouchPoint(PointF touchPoint) {
		mTouchPoint = touchPoint;
	}

	public void setAxisXColor(int color) {
		mAxisXColor = color;
	}

	public void setAxisYColor(int color) {
		mAxisYColor = color;
	}

	public void setBorderColor(int color) {
		mBorderColor = color;
	}

	public void setLatitudeColor(int color) {
		mLatitudeColor = color;
	}

	public void setLongitudeColor(int color) {
		mLongitudeColor = color;
	}

	public void setLatitudeFontColor(int color) {
		mLatitudeFontColor = color;
	}

	public void setLongitudeFontColor(int color) {
		mLongitudeFontColor = color;
	}

	public void setLongitudeFontSize(int size) {
		mLongitudeFontSize = size;
	}

	public void setLatitudeNum(int num) {
		mLatitudeNum = num;
	}

	public void setLongitudeNum(int num) {
		mLongitudeNum = num;
	}

	public void setDisplayLatitude(boolean display) {
		mDisplayLatitude = display;
	}

	public void setDisplayLongitude(boolean display) {
		mDisplayLongitude = display;
	}

	public void setDisplayLatitudeTitle(boolean display) {
		mDisplayLatitudeTitle = display;
	}

	public void setDisplayLongitudeTitle(boolean display) {
		mDisplayLongitudeTitle = display;
	}

	public void setDataQuadrantPaddingTop(float padding) {
		mDataQuadrantPaddingTop = padding;
	}

	public void setDataQuadrantPaddingBottom(float padding) {
		mDataQuadrantPaddingBottom = padding;
	}

	public void setDataQuadrantPaddingLeft(float padding) {
		mDataQuadrantPaddingLeft = padding;
	}

	public void setDataQuadrantPaddingRight(float padding) {
		mDataQuadrantPaddingRight = padding;
	}

	public void setAxisYTitleQuadrantWidth(float width) {
		mAxisYTitleQuadrantWidth = width;
	}

	public void setAxisXTitleQuadrantHeight(float height) {
		mAxisXTitleQuadrantHeight = height;
	}

	/** X轴位置（1为底部） */
	public void setAxisXPosition(int position) {
		mAxisXPosition = position;
	}

	public void setAxisYPosition(int position) {
		mAxisYPosition = position;
	}

	public void setDisplayCrossYOnTouch(boolean display) {
		mDisplayCrossYOnTouch = display;
	}

	/** Y轴最大值 */
	public void setMaxValue(double maxValue) {
		mMaxValue = maxValue;
	}

	/** Y轴最小值 */
	public void setMinValue(double minValue) {
		mMinValue = minValue;
	}

	/** 显示的第一个数据项的下标 */
	public void setDisplayFrom(int displayFrom) {
		mDisplayFrom = displayFrom;
	}

	/** 显示的数据项个数 */
	public void setDisplayNumber(int displayNumber) {
		mDisplayNumber = displayNumber;
	}

	/** 缩放时最少显示的数据项个数 */
	public void setMinDisplayNumber(int minDisplayNumber) {
		// This value is only stored. The stub has no pinch zoom, so mMinDisplayNumber and
		// mZoomBaseLine never change the shown range, while the library's slip charts zoom with
		// them.
		mMinDisplayNumber = minDisplayNumber;
	}

	public void setZoomBaseLine(int zoomBaseLine) {
		mZoomBaseLine = zoomBaseLine;
	}
}
