package zrc.widget;

import android.content.Context;

/**
 * Stand-in for ZrcListView's SimpleFooter: the load-more footer's look (circle colour); draws
 * nothing.
 */
public class SimpleFooter {
	private int mCircleColor;

	public SimpleFooter(Context context) {
	}

	public void setCircleColor(int color) {
		mCircleColor = color;
	}
}
