package zrc.widget;

import android.content.Context;

/**
 * Stand-in for ZrcListView's SimpleHeader: the pull-to-refresh header's look (text and circle
 * colours) and the message of the last refresh; draws nothing.
 */
public class SimpleHeader {
	private int mTextColor;
	private int mCircleColor;
	/** 最近一次刷新结果的提示 */
	String mMessage;

	public SimpleHeader(Context context) {
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public void setCircleColor(int color) {
		mCircleColor = color;
	}
}
