/*
 * Builds the header view for the pull-to-refresh container from a layout resource and switches its
 * arrow, progress bar and hint text by state. The height is measured once in the constructor, so
 * the container can hide the header before it is ever laid out. changeElasticState maps each state
 * to an arrow or a spinner plus a hint string, built from the smaller setters.
 */
package com.alteto.jiucai.pulldownrefresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alteto.jiucai.R;

/**
 * 下拉刷新头部：箭头(拉过头部高度时翻转向上)、刷新时的进度圈、提示文字和上次刷新时间
 */
public class SimplePullDownElastic implements IPullDownElastic {

	private Context mContext;
	private View mElasticLayout;
	private ImageView mArrow;
	private ProgressBar mProgressBar;
	private TextView mTips;
	private TextView mLastUpdate;
	private int mHeight;

	private Animation mRotateUp;
	private Animation mRotateDown;

	public SimplePullDownElastic(Context context) {
		mContext = context;
		mElasticLayout = LayoutInflater.from(context).inflate(R.layout.refresh_top_item, null);
		mArrow = (ImageView) mElasticLayout.findViewById(R.id.head_arrowImageView);
		mProgressBar = (ProgressBar) mElasticLayout.findViewById(R.id.head_progressBar);
		mTips = (TextView) mElasticLayout.findViewById(R.id.refresh_hint);
		mLastUpdate = (TextView) mElasticLayout.findViewById(R.id.refresh_time);

		// UNSPECIFIED in both directions measures the header at its natural size while it has no
		// parent. getElasticHeight returns this cached value.
		mElasticLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeight = mElasticLayout.getMeasuredHeight();

		// Both rotations turn about the arrow's centre. fillAfter keeps the arrow at its end
		// angle, so after mRotateUp it stays turned until the next clearAnimation.
		mRotateUp = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateUp.setDuration(250);
		mRotateUp.setFillAfter(true);
		mRotateDown = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateDown.setDuration(250);
		mRotateDown.setFillAfter(true);
	}

	@Override
	public View getElasticLayout() {
		return mElasticLayout;
	}

	@Override
	public int getElasticHeight() {
		return mHeight;
	}

	@Override
	public void showLastUpdate(int visibility) {
		mLastUpdate.setVisibility(visibility);
	}

	@Override
	public void setLastUpdateText(String text) {
		mLastUpdate.setText(text);
	}

	@Override
	public void clearAnimation() {
		mArrow.clearAnimation();
	}

	@Override
	public void startAnimation(Animation anim) {
		mArrow.startAnimation(anim);
	}

	@Override
	public void showArrow(int visibility) {
		mArrow.setVisibility(visibility);
	}

	@Override
	public void showProgressBar(int visibility) {
		mProgressBar.setVisibility(visibility);
	}

	@Override
	public void setTips(String text) {
		mTips.setText(text);
	}

	@Override
	public void changeElasticState(int state, boolean isBack) {
		switch (state) {
		case RELEASE_To_REFRESH:
			showArrow(View.VISIBLE);
			showProgressBar(View.GONE);
			// Clearing first makes the up rotation start from 0 every time.
			clearAnimation();
			startAnimation(mRotateUp);
			setTips(mContext.getString(R.string.release_to_refresh));
			break;
		case PULL_To_REFRESH:
			showArrow(View.VISIBLE);
			showProgressBar(View.GONE);
			// clearAnimation alone snaps the arrow back to 0. When coming back from
			// RELEASE_To_REFRESH, the down rotation animates the turn instead; entering from DONE
			// shows no motion.
			clearAnimation();
			if (isBack) {
				startAnimation(mRotateDown);
			}
			setTips(mContext.getString(R.string.pull_to_refresh));
			break;
		case REFRESHING:
			// While refreshing, the spinner replaces the arrow.
			clearAnimation();
			showArrow(View.GONE);
			showProgressBar(View.VISIBLE);
			setTips(mContext.getString(R.string.refreshing));
			break;
		case DONE:
			// Reset to the same look as the start of a pull, with the arrow at rest.
			clearAnimation();
			showArrow(View.VISIBLE);
			showProgressBar(View.GONE);
			setTips(mContext.getString(R.string.pull_to_refresh));
			break;
		}
	}
}
