/*
 * Shows a three-page swipeable introduction with dot indicators and ends by sending the user to
 * the sign-in screen. initView inflates the three page layouts into a list, gives it to
 * ViewPagerAdapter and registers this activity as the page listener. onPageSelected then
 * highlights the dot that matches the current page. The third page holds the start button, which
 * records in the session that the guide has been seen and then opens SigninActivity.
 */
package com.alteto.jiucai;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alteto.jiucai.adapter.ViewPagerAdapter;
import com.alteto.jiucai.widget.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	@ViewInject(id = R.id.view_pager)
	private ViewPager viewPager;
	private ArrayList<View> views;
	private ViewPagerAdapter vpAdapter;
	private View lastView;
	private TextView btnStart;

	private ImageView img1, img2, img3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, because Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);

		initView();
	}

	@SuppressLint("InflateParams")
	private void initView() {
		LayoutInflater mLi = LayoutInflater.from(this);
		img1 = (ImageView) findViewById(R.id.icon_1);
		img2 = (ImageView) findViewById(R.id.icon_2);
		img3 = (ImageView) findViewById(R.id.icon_3);
		views = new ArrayList<View>();
		views.add(mLi.inflate(R.layout.guide_view_01, null));
		views.add(mLi.inflate(R.layout.guide_view_02, null));
		// The third page is kept in a field because the start button is looked up inside this
		// page, not in the activity layout.
		lastView = mLi.inflate(R.layout.guide_view_03, null);
		views.add(lastView);
		vpAdapter = new ViewPagerAdapter(views);
		viewPager.setAdapter(vpAdapter);

		viewPager.setOnPageChangeListener(this);

		btnStart = (TextView) lastView.findViewById(R.id.btn_start);
		btnStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 设置已经引导
				mSessionMgr.setGuidedFlag(true);
				startButton();
			}
		});
	}

	private void startButton() {
		Intent intent = new Intent();
		intent.setClass(this, SigninActivity.class);
		startActivity(intent);
		// finish removes the guide from the back stack, so pressing back from sign-in does not
		// return here.
		finish();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int index) {

		// Each case highlights one dot and resets the other two. An index outside 0 to 2 leaves
		// the dots unchanged.
		switch (index) {
		case 0:
			img1.setImageResource(R.drawable.pointselected);
			img2.setImageResource(R.drawable.pointnormal);
			img3.setImageResource(R.drawable.pointnormal);
			break;
		case 1:
			img1.setImageResource(R.drawable.pointnormal);
			img2.setImageResource(R.drawable.pointselected);
			img3.setImageResource(R.drawable.pointnormal);
			break;
		case 2:
			img1.setImageResource(R.drawable.pointnormal);
			img2.setImageResource(R.drawable.pointnormal);
			img3.setImageResource(R.drawable.pointselected);
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
