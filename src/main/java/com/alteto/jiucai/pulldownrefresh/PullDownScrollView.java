/*
 * A vertical LinearLayout that turns a downward drag on its content into a pull-to-refresh
 * gesture. The header from setPullDownElastic sits at index 0 with a negative top margin equal to
 * its height. Dragging moves that margin toward and past zero, and the header's look follows
 * mState through changeElasticState. onInterceptTouchEvent takes over a gesture once the content
 * is at its top, and onTouchEvent then drives pull and release. mState stays REFRESHING from
 * release until finishRefresh, and no new pull can start in that time.
 */
package com.alteto.jiucai.pulldownrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * 下拉刷新容器(纵向)：第一个子View为IPullDownElastic提供的头部(平时以负的上边距藏起)，其后为内容(如ScrollView)。
 * 内容滚到顶部时继续下拉会拉出头部，拉过头部高度后松手即开始刷新并回调RefreshListener，刷新完成后调用finishRefresh。
 */
public class PullDownScrollView extends LinearLayout {

	/** 手指移动距离与头部拉出距离之比 */
	private static final float PULL_RATIO = 2f;

	/**
	 * 下拉刷新回调
	 */
	public interface RefreshListener {
		void onRefresh(PullDownScrollView view);
	}

	private IPullDownElastic mElastic;
	private RefreshListener mRefreshListener;
	private int mHeaderHeight;
	/**
	 * Shared by pull, release and finishRefresh. pull only tells the header about a state that
	 * differs from this value, so it must match what the header currently shows.
	 */
	private int mState = IPullDownElastic.DONE;
	/**
	 * True from the move that passes shouldStartPull until the finger lifts. onTouchEvent moves
	 * the header only while it is set, and release runs only if it was set.
	 */
	private boolean mPulling = false;
	/**
	 * Y of the last ACTION_DOWN. Every pull distance is measured from here, so the touch slop
	 * already crossed counts toward the distance.
	 */
	private float mDownY;
	private int mTouchSlop;

	public PullDownScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// A pull starts only after the finger moves down more than this many pixels, so small
		// jitters still reach the content.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setRefreshListener(RefreshListener listener) {
		mRefreshListener = listener;
	}

	/**
	 * 设置下拉头部，加为第一个子View并藏在顶部之上
	 */
	public void setPullDownElastic(IPullDownElastic elastic) {
		mElastic = elastic;
		// Read once. pull and finishRefresh use it both as the hidden margin and as the release
		// threshold.
		mHeaderHeight = elastic.getElasticHeight();
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		lp.topMargin = -mHeaderHeight;
		// Index 0 keeps the header above the content, and isContentAtTop relies on the content
		// then being child 1.
		addView(elastic.getElasticLayout(), 0, lp);
	}

	/**
	 * 刷新完成：收起头部并显示上次刷新时间
	 * 
	 * @param lastUpdateText 上次刷新时间的提示文字
	 */
	public void finishRefresh(String lastUpdateText) {
		// Reset even when there is no header, so a later pull is allowed again.
		mState = IPullDownElastic.DONE;
		if (mElastic == null) {
			return;
		}
		mElastic.setLastUpdateText(lastUpdateText);
		mElastic.showLastUpdate(View.VISIBLE);
		mElastic.changeElasticState(IPullDownElastic.DONE, false);
		setHeaderMargin(-mHeaderHeight);
	}

	private void setHeaderMargin(int margin) {
		View header = mElastic.getElasticLayout();
		LayoutParams lp = (LayoutParams) header.getLayoutParams();
		lp.topMargin = margin;
		header.setLayoutParams(lp);
	}

	/**
	 * 内容是否已在顶部(不能再向上滚)
	 */
	private boolean isContentAtTop() {
		// With no second child the layout counts as being at the top.
		View content = getChildAt(1);
		return content == null || !content.canScrollVertically(-1);
	}

	private boolean shouldStartPull(float y) {
		return mElastic != null && mState != IPullDownElastic.REFRESHING
				&& y - mDownY > mTouchSlop && isContentAtTop();
	}

	/**
	 * 按手指下移距离拉出头部，并切换"下拉刷新"/"释放刷新"状态
	 */
	private void pull(float distance) {
		// Halve the finger distance and offset it by the header height. With a header of 100 px, a
		// 150 px drag gives 75 - 100 = -25 (PULL_To_REFRESH), and a 250 px drag gives 125 - 100 =
		// 25 (RELEASE_To_REFRESH).
		int margin = Math.max((int) (distance / PULL_RATIO), 0) - mHeaderHeight;
		int state = margin >= 0 ? IPullDownElastic.RELEASE_To_REFRESH
				: IPullDownElastic.PULL_To_REFRESH;
		if (state != mState) {
			// isBack is true only when the drag falls back from RELEASE_To_REFRESH, so the header
			// can animate the arrow back.
			boolean isBack = mState == IPullDownElastic.RELEASE_To_REFRESH;
			mState = state;
			mElastic.changeElasticState(state, isBack);
		}
		setHeaderMargin(margin);
	}

	/**
	 * 松手：已拉过头部高度则开始刷新，否则收起头部
	 */
	private void release() {
		if (mState == IPullDownElastic.RELEASE_To_REFRESH) {
			// The state changes before the listener runs, so a finishRefresh called inside
			// onRefresh ends at DONE.
			mState = IPullDownElastic.REFRESHING;
			mElastic.changeElasticState(IPullDownElastic.REFRESHING, false);
			// Margin 0 keeps the whole header visible while refreshing.
			setHeaderMargin(0);
			if (mRefreshListener != null) {
				mRefreshListener.onRefresh(this);
			}
		} else {
			mState = IPullDownElastic.DONE;
			mElastic.changeElasticState(IPullDownElastic.DONE, false);
			setHeaderMargin(-mHeaderHeight);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true sends this gesture's later events to onTouchEvent. The first pull
			// step runs here so the header moves on this same event.
			if (!mPulling && shouldStartPull(ev.getY())) {
				mPulling = true;
				pull(ev.getY() - mDownY);
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mElastic == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		// Consuming DOWN makes the rest of a gesture that no child took arrive here.
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Events come here either after interception, when mPulling is already true, or when
			// no child consumed DOWN; in that second case the start test runs on each move.
			if (!mPulling && shouldStartPull(ev.getY())) {
				mPulling = true;
			}
			if (mPulling) {
				pull(ev.getY() - mDownY);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A gesture that never started a pull leaves the header untouched.
			if (mPulling) {
				mPulling = false;
				release();
			}
			return true;
		}
		return true;
	}
}
