/*
 * Stacks a hidden header above the first ListView child and drives it with a small state machine
 * fed by touch events from both itself and the list. A downward drag that starts with the list at
 * its top pulls the header out at half the finger distance. Releasing once the header is fully
 * shown switches to refreshing and calls the listener; otherwise the header springs back. The
 * caller ends a refresh with finishRefreshing, which hides the header and stores the time that the
 * next pull reports, keyed by the id given to setOnRefreshListener.
 */
package com.alteto.jiucai;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alteto.jiucai.util.PrefUtil;

/**
 * 下拉刷新控件：纵向布局，顶部为藏起的刷新头(pull_to_refresh)，其下第一个子View须为ListView。
 * 列表在顶部时下拉拉出刷新头，拉过刷新头高度后松手即回调PullToRefreshListener.onRefresh(在UI线程)，
 * 刷新完成后调用finishRefreshing收起刷新头并记下刷新时间。
 */
public class RefreshableView extends LinearLayout implements View.OnTouchListener {

	/** 下拉状态 */
	private static final int STATUS_PULL_TO_REFRESH = 0;
	/** 释放立即刷新状态 */
	private static final int STATUS_RELEASE_TO_REFRESH = 1;
	/** 正在刷新状态 */
	private static final int STATUS_REFRESHING = 2;
	/** 刷新完成或未刷新状态 */
	private static final int STATUS_REFRESH_FINISHED = 3;

	/** 手指移动距离与刷新头拉出距离之比 */
	private static final int PULL_RATIO = 2;
	/** 上次更新时间在偏好设置中的键前缀，后接setOnRefreshListener的id */
	private static final String UPDATED_AT = "updated_at";

	/**
	 * Millisecond spans used to bucket the time since the last refresh.
	 */
	private static final long ONE_MINUTE = 60 * 1000;
	private static final long ONE_HOUR = 60 * ONE_MINUTE;
	private static final long ONE_DAY = 24 * ONE_HOUR;

	/**
	 * 下拉刷新的回调
	 */
	public interface PullToRefreshListener {
		/** 刷新时回调，在UI线程执行 */
		void onRefresh();
	}

	private PullToRefreshListener mListener;
	/**
	 * Suffix of the preference key; if setOnRefreshListener is never called, every such view
	 * shares the key updated_at-1.
	 */
	private int mId = -1;

	private View header;
	private ListView listView;
	private ProgressBar progressBar;
	private ImageView arrow;
	private TextView description;
	private TextView updateAt;

	/** 刷新头完全藏起时的上边距(负的头部高度) */
	private int hideHeaderHeight;
	/**
	 * currentStatus drives the margin and the release decision; lastStatus remembers what the
	 * header widgets last showed, so updateHeaderView can skip repeated work.
	 */
	private int currentStatus = STATUS_REFRESH_FINISHED;
	private int lastStatus = currentStatus;
	/**
	 * yDown is the raw Y where the current drag began, tracking says yDown is valid for this
	 * gesture, and pulling says the header has taken the gesture over from the list.
	 */
	private float yDown;
	private boolean tracking = false;
	private boolean pulling = false;
	private int touchSlop;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, this, false);
		progressBar = (ProgressBar) header.findViewById(R.id.progress_bar);
		arrow = (ImageView) header.findViewById(R.id.arrow);
		description = (TextView) header.findViewById(R.id.description);
		updateAt = (TextView) header.findViewById(R.id.updated_at);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// Measuring with unspecified specs gives the header's natural height before any layout
		// pass, so the hidden offset is known from construction on.
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// A top margin of minus the header height puts the whole header above this view's top
		// edge; a margin of 0 shows it fully.
		hideHeaderHeight = -header.getMeasuredHeight();
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, header.getMeasuredHeight());
		lp.topMargin = hideHeaderHeight;
		addView(header, 0, lp);
		// 未布局时事件落不到列表上，由自身接收
		setOnTouchListener(this);
	}

	/**
	 * 刷新头之后加入的第一个子View即为列表
	 */
	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// XML children are added after the header at index 0, and the first of them is cast to
		// ListView, so any other type makes the cast throw.
		if (child != header && listView == null) {
			listView = (ListView) child;
			listView.setOnTouchListener(this);
		}
	}

	/**
	 * 设置下拉刷新的回调
	 * 
	 * @param listener 回调
	 * @param id 区分不同界面的上次刷新时间
	 */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
		mId = id;
	}

	/**
	 * 刷新完成：收起刷新头并记下刷新时间
	 */
	public void finishRefreshing() {
		currentStatus = STATUS_REFRESH_FINISHED;
		// The stored time is what refreshUpdatedAtValue reports when the next pull begins.
		PrefUtil.putLong(getContext(), UPDATED_AT + mId, System.currentTimeMillis());
		setHeaderMargin(hideHeaderHeight);
		updateHeaderView();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen Y is used because the list and this view report coordinates in different
			// frames but feed the same handler.
			yDown = event.getRawY();
			tracking = true;
			pulling = false;
			// 事件直接落在自身时需接下后续事件
			return v == this;
		case MotionEvent.ACTION_MOVE:
			if (!tracking) {
				// 列表滚动中途才到顶部时，从此处开始计算
				yDown = event.getRawY();
				tracking = true;
			}
			// While refreshing, moves go to the list untouched and the header stays pinned at
			// margin 0.
			if (currentStatus == STATUS_REFRESHING) {
				return false;
			}
			float distance = event.getRawY() - yDown;
			if (!pulling) {
				// The drag must go further down than the touch slop with the list at its top;
				// until then the list scrolls normally and yDown keeps the original start point.
				if (distance <= touchSlop || !isListAtTop()) {
					return false;
				}
				pulling = true;
				// The last-refresh text is computed once per pull, not on every move.
				updateAt.setText(refreshUpdatedAtValue());
			}
			// Example with a 120px header: hideHeaderHeight is -120, so a 100px drag gives 50 -
			// 120 = -70 (pull to refresh) and a 260px drag gives 130 - 120 = 10 (release to
			// refresh). Dragging back above the start point clamps to fully hidden.
			int margin = Math.max((int) (distance / PULL_RATIO), 0) + hideHeaderHeight;
			currentStatus = margin >= 0 ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
			setHeaderMargin(margin);
			updateHeaderView();
			// 拉动刷新头时列表不应响应按下和滚动
			listView.setPressed(false);
			// Consuming the move keeps the list from scrolling while the header is being pulled.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			if (!pulling) {
				return false;
			}
			pulling = false;
			// Only a release with the header fully out starts a refresh; the header then stays at
			// margin 0 until finishRefreshing.
			if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
				currentStatus = STATUS_REFRESHING;
				setHeaderMargin(0);
				updateHeaderView();
				if (mListener != null) {
					// Runs synchronously inside the touch handler on the UI thread.
					mListener.onRefresh();
				}
			} else {
				// A short pull snaps back without calling the listener.
				currentStatus = STATUS_REFRESH_FINISHED;
				setHeaderMargin(hideHeaderHeight);
				updateHeaderView();
			}
			return true;
		}
		return false;
	}

	/**
	 * 列表是否在顶部(不能再向上滚)
	 */
	private boolean isListAtTop() {
		// canScrollVertically(-1) is false when the list cannot scroll further up, which also
		// holds for an empty list.
		return !listView.canScrollVertically(-1);
	}

	private void setHeaderMargin(int margin) {
		// Moving the header by its top margin also shifts the list below it in the vertical
		// layout; setLayoutParams requests the new layout.
		LayoutParams lp = (LayoutParams) header.getLayoutParams();
		lp.topMargin = margin;
		header.setLayoutParams(lp);
	}

	/**
	 * 按当前状态更新刷新头的文字、箭头和进度圈
	 */
	private void updateHeaderView() {
		// Skipping an unchanged status avoids resetting the text and rotation on every move event.
		if (lastStatus == currentStatus) {
			return;
		}
		if (currentStatus == STATUS_PULL_TO_REFRESH) {
			description.setText(R.string.pull_to_refresh);
			arrow.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrow.setRotation(0);
		} else if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
			description.setText(R.string.release_to_refresh);
			arrow.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrow.setRotation(180);
		} else if (currentStatus == STATUS_REFRESHING) {
			description.setText(R.string.refreshing);
			arrow.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			description.setText(R.string.pull_to_refresh);
			arrow.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrow.setRotation(0);
		}
		lastStatus = currentStatus;
	}

	/**
	 * 上次更新时间的描述
	 */
	private String refreshUpdatedAtValue() {
		// -1 means no refresh has been recorded under this key.
		long lastUpdateTime = PrefUtil.getLong(getContext(), UPDATED_AT + mId, -1);
		if (lastUpdateTime == -1) {
			return getResources().getString(R.string.not_updated_yet);
		}
		long timePassed = System.currentTimeMillis() - lastUpdateTime;
		// A stored time later than now, such as after the clock is set back, gives the time error
		// text.
		if (timePassed < 0) {
			return getResources().getString(R.string.time_error);
		}
		if (timePassed < ONE_MINUTE) {
			return getResources().getString(R.string.updated_just_now);
		}
		String value;
		if (timePassed < ONE_HOUR) {
			// Integer division floors: 90 minutes (5,400,000 ms) is at least ONE_HOUR and below
			// ONE_DAY, so it reads as 1 hour, while 59.9 minutes reads as 59 minutes.
			value = getResources().getString(R.string.lbl_minutes_ago, (int) (timePassed / ONE_MINUTE));
		} else if (timePassed < ONE_DAY) {
			value = getResources().getString(R.string.lbl_hours_ago, (int) (timePassed / ONE_HOUR));
		} else {
			value = getResources().getString(R.string.lbl_days_ago, (int) (timePassed / ONE_DAY));
		}
		return getResources().getString(R.string.updated_at, value);
	}
}
