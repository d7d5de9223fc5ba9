/*
 * Shows one stock in two swipeable pages, a real-time view and a K-line view, for the code and
 * name passed as intent extras. The extras must be read before initView, because initView displays
 * them and builds the pager adapter whose constructor hands them to both fragments. Page changes
 * switch which of the two dot icons is marked as selected. The header offers a back button and a
 * link to the stock search screen.
 */
package com.alteto.jiucai;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alteto.jiucai.fragment.FragmentKLine;
import com.alteto.jiucai.fragment.FragmentRealTimeStock;

public class StockDetailActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * Must match the two fragments the adapter creates and the two cases in onPageSelected.
	 */
	private static final int NUM_PAGES = 2;
	private ViewPager mViewPager;

	private ImageView backImageView;
	private ImageView queryImageView;

	/* 导航点 */
	private ImageView img1, img3;
	/* 显示股票代码 */
	private TextView stockCodeTextView;
	/* 显示股票名称 */
	private TextView stockNameTextView;

	private StockDetailPagerAdapter mAdapter;

	private String mStockCode;
	private String mStockName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read before setContentView and initView, because both fragments receive these values
		// when they are built.
		Intent intent = getIntent();
		if (intent != null) {
			mStockCode = intent.getStringExtra("stockCode");
			mStockName = intent.getStringExtra("stockName");
		}

		setContentView(R.layout.activity_stock_detail);
		initView();
	}

	void initView() {
		// 初始化界面小图标
		img1 = (ImageView) findViewById(R.id.icon_1);
		img3 = (ImageView) findViewById(R.id.icon_3);
		stockCodeTextView = (TextView) findViewById(R.id.textView_stockcode);
		stockNameTextView = (TextView) findViewById(R.id.textview_stockname);
		// 股票代码没有大盘和深圳字样
		stockCodeTextView.setText(mStockCode.substring(2));
		stockNameTextView.setText(mStockName);

		// 返回界面
		backImageView = (ImageView) findViewById(R.id.imageview_back);
		queryImageView = (ImageView) findViewById(R.id.imageview_query);
		backImageView.setOnClickListener(this);
		queryImageView.setOnClickListener(this);
		
		// 设置viewpager
		mViewPager = (ViewPager) findViewById(R.id.stockviewpager);
		mAdapter = new StockDetailPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);
		// Asks parent views not to intercept touch events, so swipes reach the pager.
		mViewPager.requestDisallowInterceptTouchEvent(true);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Position 0 highlights the first dot and position 1 the second; with NUM_PAGES at 2, no
		// other position occurs.
		switch (arg0) {
		case 0:
			img1.setImageResource(R.drawable.pointselected);
			img3.setImageResource(R.drawable.pointnormal);
			break;
		case 1:
			img1.setImageResource(R.drawable.pointnormal);
			img3.setImageResource(R.drawable.pointselected);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.imageview_back:
			if (this != null && !isFinishing()) {
				finish();
			}
			break;

		case R.id.imageview_query: {
			Intent intent = new Intent();
			intent.setClass(StockDetailActivity.this, SearchStock.class);
			startActivity(intent);
		}
			break;
		}
	}

	public class StockDetailPagerAdapter extends FragmentPagerAdapter {

		FragmentRealTimeStock fragmentRealTimeStock = null;
		FragmentKLine fragmentKLine = null;

		public StockDetailPagerAdapter(FragmentManager fm) {
			super(fm);
			// Both fragments are built once here, and getItem hands back these same instances
			// rather than new ones.
			fragmentRealTimeStock = new FragmentRealTimeStock(
					StockDetailActivity.this, mStockCode, mStockName);

			fragmentKLine = new FragmentKLine(
					StockDetailActivity.this, mStockCode, mStockName);

		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;

			switch (position) {
			case 0:
				fragment = fragmentRealTimeStock;
				break;
			case 1:
				fragment = fragmentKLine;
				break;
			default:
				// Any unexpected position falls back to the real-time page.
				fragment = fragmentRealTimeStock;
			}

			return fragment;
		}

	}

}
