/*
 * Contract for a pull-down header view: it exposes its layout and height and takes tips, update
 * text, visibility and animation changes. changeElasticState receives one of the four state
 * constants.
 */
package com.alteto.jiucai.pulldownrefresh;

import android.view.View;
import android.view.animation.Animation;

public interface IPullDownElastic {
	static final int RELEASE_To_REFRESH = 0;
	static final int PULL_To_REFRESH = 1;
	static final int REFRESHING = 2;
	static final int DONE = 3;

	View getElasticLayout();

	int getElasticHeight();

	void showLastUpdate(int visibility);

	void setLastUpdateText(String text);

	void clearAnimation();

	void startAnimation(Animation anim);

	void showArrow(int visibility);

	void showProgressBar(int visibility);

	void setTips(String text);

	void changeElasticState(int state, boolean isBack);

}
