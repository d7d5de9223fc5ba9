/*
 * Hosts two community pages in a ViewPager. Both are FragmentLocaleCommunity instances that differ
 * only in the localflag argument. The two tab labels switch pages, and the two underline views
 * follow the selected page. The adapter is attached in a posted runnable after the activity is
 * created. The pages it builds are kept in mPages so onDestroyView can remove them from the shared
 * FragmentManager when this fragment is removed.
 */
package com.alteto.jiucai.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alteto.jiucai.R;

/**
 * 圈子：本地社区、所有社区两页
 */
public class FragmentCommunity extends Fragment implements View.OnClickListener,
		ViewPager.OnPageChangeListener {

	private ViewPager mViewPager;
	private View mBendiLine;
	private View mSuoyouLine;
	/** 两页社区，挂在宿主的FragmentManager上(r7没有getChildFragmentManager) */
	private Fragment[] mPages = new Fragment[2];

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means layout params on the XML root are ignored.
		return inflater.inflate(R.layout.fragment_community, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().findViewById(R.id.textView_bendishequ).setOnClickListener(this);
		getView().findViewById(R.id.textView_suoyoushequ).setOnClickListener(this);
		mBendiLine = getView().findViewById(R.id.bendi_line);
		mSuoyouLine = getView().findViewById(R.id.suoyou_line);

		mViewPager = (ViewPager) getView().findViewById(R.id.viewpager_shequ);
		// 适配器建页时会执行FragmentManager的事务，不能在本Fragment的事务里做，所以延后
		mViewPager.post(new Runnable() {

			@Override
			public void run() {
				mViewPager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {

					@Override
					public int getCount() {
						return mPages.length;
					}

					@Override
					public Fragment getItem(int position) {
						// 第0页本地社区(localflag=1)，第1页所有社区(localflag=0)
						Bundle args = new Bundle();
						args.putString("localflag", position == 0 ? "1" : "0");
						// Only instances built here are recorded; a page the adapter never built
						// stays null and is skipped on removal.
						mPages[position] = new FragmentLocaleCommunity();
						mPages[position].setArguments(args);
						return mPages[position];
					}
				});
			}
		});
		// Page changes from swipes and from the tab clicks in onClick both update the underlines
		// through onPageSelected.
		mViewPager.setOnPageChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textView_bendishequ:
			mViewPager.setCurrentItem(0);
			break;
		case R.id.textView_suoyoushequ:
			mViewPager.setCurrentItem(1);
			break;
		}
	}

	@Override
	public void onPageSelected(int position) {
		mBendiLine.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
		mSuoyouLine.setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * 切到别的标签时移除两页，再回来时重新创建
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// If the view is torn down while this fragment is not being removed, the pages are left in
		// place.
		if (!isRemoving()) {
			return;
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		for (Fragment page : mPages) {
			if (page != null) {
				ft.remove(page);
			}
		}
		// Allows state loss because this runs during teardown, possibly after the host has saved
		// its state.
		ft.commitAllowingStateLoss();
	}
}
