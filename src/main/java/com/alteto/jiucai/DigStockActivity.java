/*
 * Builds a five-tab stock-digging screen: a ViewPager of five fragments, a row of tab labels that
 * jump to a page, an underline cursor that slides between tab slots, and a container filled with
 * three sample rows the user can delete. Tab clicks call setCurrentItem, and the page-change
 * listener then animates the cursor from the previous tab to the new one. After that 300 ms slide
 * it recolors the labels. The listener and the animations share currentIndex, offset and bmpW.
 * InitImageView must run before the listener is built, and the container must be found before rows
 * are added. When the last row is deleted, the empty-state text shows again.
 */
package com.alteto.jiucai;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alteto.jiucai.fragment.FragmentHotBasic;
import com.alteto.jiucai.fragment.FragmentHotHoldStock;
import com.alteto.jiucai.fragment.FragmentHotNews;
import com.alteto.jiucai.fragment.FragmentHotStock;
import com.alteto.jiucai.fragment.FragmentHotTech;
import com.alteto.jiucai.widget.BackOnClickListener;
import com.alteto.jiucai.widget.TitleView;

public class DigStockActivity extends FragmentActivity {
    /**
     * Must match the five tab buttons, the five cases in onPageSelected and getItem, and the
     * width split in InitImageView.
     */
    private static final int NUM_PAGES = 5;
    private ViewPager mViewPager;
    private ScreenSlidePagerAdapter mViewPagerAdapter;
    // 几个代表页面的文字
    private TextView hotStockButton;
    private TextView hotHoldButton;
    private TextView hotNewsButton;
    private TextView hotBasicButton;
    private TextView hotTechButton;
    private TitleView digStockTitleView;
    /**
     * Page whose tab the cursor currently sits under; onPageSelected reads it to pick the
     * animation start, then overwrites it, and it starts at 0 to match setCurrentItem(0).
     */
    private int currentIndex = 0;
    private ImageView cursor;// 动画图片
    /**
     * Left margin in pixels that centers the underline inside one tab slot; set once by
     * InitImageView.
     */
    private int offset = 0;// 动画图片偏移量
    private int bmpW = 0;// 动画图片宽度

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_dig_stock);

        mViewPager = (ViewPager) findViewById(R.id.vPager);

        hotStockButton = (TextView) findViewById(R.id.btn_hot_stock);
        hotHoldButton = (TextView) findViewById(R.id.btn_hot_hold);
        hotNewsButton = (TextView) findViewById(R.id.btn_hot_views);
        hotBasicButton = (TextView) findViewById(R.id.btn_hot_basics);
        hotTechButton = (TextView) findViewById(R.id.btn_hot_tech);

        digStockTitleView = (TitleView) findViewById(R.id.titleView_digstock);

        digStockTitleView.setBackOnClickListener(new BackOnClickListener(this));
        digStockTitleView.clearFocus();
        digStockTitleView.setTitleText("开始挖股");

        // This list is hidden; the sample rows go into the container view through addItem instead.
        mListView = (ListView) findViewById(R.id.listview_digstock);
        mListView.setVisibility(View.GONE);

        // The index given to each listener is a page position, so the button order here must match
        // getItem and getBtnByIndex.
        hotStockButton.setOnClickListener(new MyOnClickListener(0));
        hotHoldButton.setOnClickListener(new MyOnClickListener(1));
        hotNewsButton.setOnClickListener(new MyOnClickListener(2));
        hotBasicButton.setOnClickListener(new MyOnClickListener(3));
        hotTechButton.setOnClickListener(new MyOnClickListener(4));

        // Must come before the page-change listener is created below, because that listener's
        // fields read offset and bmpW when it is constructed; built earlier, they would all be
        // computed from zeros.
        InitImageView();
        mViewPagerAdapter = new ScreenSlidePagerAdapter(
                getSupportFragmentManager());

        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setCurrentItem(0);
        mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

        // Assigned before the addItem calls below, which inflate rows against this container and
        // insert them into it.
        mContainerView = (ViewGroup) findViewById(R.id.container);

        // The empty-state text starts hidden because three rows are added next; a row's delete
        // handler shows it again once the container is empty.
        findViewById(R.id.txt_nodigstock).setVisibility(View.GONE);

        addItem();
        addItem();
        addItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * 初始化动画，这个就是页面卡片上的横线
     */
    private void InitImageView() {
        cursor = (ImageView) findViewById(R.id.cursor);
        bmpW = BitmapFactory.decodeResource(getResources(),
                R.drawable.underline).getWidth();// 获取图片宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        // Centers the underline in the first fifth of the screen, e.g. screenW 1080 and bmpW 100
        // give (216 - 100) / 2 = 58.
        offset = (screenW / NUM_PAGES - bmpW) / 2;// 计算偏移量
        Matrix matrix = new Matrix();
        // Only the starting position is set through the image matrix; later moves are
        // TranslateAnimations measured from this spot.
        matrix.postTranslate(offset, 0);
        cursor.setImageMatrix(matrix);// 设置动画初始位置
    }

    /**
     * ViewPager切换监听方法
     * 
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * One tab slot's width, e.g. 58 * 2 + 100 = 216 = 1080 / 5, up to integer rounding; two,
         * three and four are the distances from the first slot to the third, fourth and fifth.
         */
        int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
        int two = one * 2;// 页卡1 -> 页卡3 偏移量
        int three = one * 3;
        int four = one * 4;

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // Each case slides from the previous tab's distance to the new tab's, e.g. moving from
            // index 1 to 3 runs from 216 to 648 px with the numbers above.
            Animation animation = null;
            switch (arg0) {
            case 0:
                if (currentIndex == 1) {
                    animation = new TranslateAnimation(one, 0, 0, 0);
                } else if (currentIndex == 2) {
                    animation = new TranslateAnimation(two, 0, 0, 0);
                } else if (currentIndex == 3) {
                    animation = new TranslateAnimation(three, 0, 0, 0);
                } else if (currentIndex == 4) {
                    animation = new TranslateAnimation(four, 0, 0, 0);
                }
                break;
            case 1:
                if (currentIndex == 0) {
                    animation = new TranslateAnimation(0, one, 0, 0);
                } else if (currentIndex == 2) {
                    animation = new TranslateAnimation(two, one, 0, 0);
                } else if (currentIndex == 3) {
                    animation = new TranslateAnimation(three, one, 0, 0);
                } else if (currentIndex == 4) {
                    animation = new TranslateAnimation(four, one, 0, 0);
                }
                break;
            case 2:
                if (currentIndex == 0) {
                    animation = new TranslateAnimation(0, two, 0, 0);
                } else if (currentIndex == 1) {
                    animation = new TranslateAnimation(one, two, 0, 0);
                } else if (currentIndex == 3) {
                    animation = new TranslateAnimation(three, two, 0, 0);
                } else if (currentIndex == 4) {
                    animation = new TranslateAnimation(four, two, 0, 0);
                }
                break;
            case 3:
                if (currentIndex == 0) {
                    animation = new TranslateAnimation(0, three, 0, 0);
                } else if (currentIndex == 1) {
                    animation = new TranslateAnimation(one, three, 0, 0);
                } else if (currentIndex == 2) {
                    animation = new TranslateAnimation(two, three, 0, 0);
                } else if (currentIndex == 4) {
                    animation = new TranslateAnimation(four, three, 0, 0);
                }
                break;
            case 4:
                if (currentIndex == 0) {
                    animation = new TranslateAnimation(0, four, 0, 0);
                } else if (currentIndex == 1) {
                    animation = new TranslateAnimation(one, four, 0, 0);
                } else if (currentIndex == 2) {
                    animation = new TranslateAnimation(two, four, 0, 0);
                } else if (currentIndex == 3) {
                    animation = new TranslateAnimation(three, four, 0, 0);
                }
                break;
            }
            // Updated before the animation ends so onAnimationEnd colors the newly selected tab.
            currentIndex = arg0;
            // 判断当前页面，更改类型的字体颜色，目前就5页，所以参数不通用
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // Label colors change only after the 300 ms slide finishes, not at the moment
                    // the page is selected.
                    SetColorForBtn(currentIndex);
                }
            });
            cursor.startAnimation(animation);
        }

        /**
         * Maps a page position to its tab label in the same order as getItem; any index outside 0
         * to 4 falls back to the first tab.
         */
        public TextView getBtnByIndex(int arg0) {
            TextView btn = null;
            switch (arg0) {
            case 0:
                btn = hotStockButton;
                break;
            case 1:
                btn = hotHoldButton;
                break;
            case 2:
                btn = hotNewsButton;
                break;
            case 3:
                btn = hotBasicButton;
                break;
            case 4:
                btn = hotTechButton;
                break;
            default:
                btn = hotStockButton;
            }
            return btn;
        }

        /**
         * 设置点击按钮字体颜色
         * 
         * @param i
         *            当前页面
         */
        public void SetColorForBtn(int i) {
            // Exactly one label, the one at index i, gets the highlight color; every other label
            // is reset to the dark color.
            for (int k = 0; k < NUM_PAGES; k++) {
                if (k == i) {
                    getBtnByIndex(k).setTextColor(
                            getResources().getColor(R.color.gy_red));
                } else {
                    getBtnByIndex(k).setTextColor(
                            getResources().getColor(R.color.gy_dark));
                }
            }
        }
    }

    // 用户点击类型按钮的响应事件
    public class MyOnClickListener implements View.OnClickListener {
        private int mIndex = 0;

        public MyOnClickListener(int index) {
            mIndex = index;
        }

        @Override
        public void onClick(View v) {
            // Selecting a different page fires onPageSelected, so a tab click also moves the
            // cursor and recolors the labels.
            mViewPager.setCurrentItem(mIndex);
        }
    }

    // 分页集合控制
    public class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        FragmentHotBasic hotBasic = null;
        FragmentHotHoldStock hotHoldStock = null;
        FragmentHotNews hotNews = null;
        FragmentHotStock hotStock = null;
        FragmentHotTech hotTech = null;

        /**
         * All five fragments are created once, up front, and getItem hands out these same
         * instances rather than new ones.
         */
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            hotBasic = new FragmentHotBasic();
            hotHoldStock = new FragmentHotHoldStock();
            hotNews = new FragmentHotNews();
            hotStock = new FragmentHotStock();
            hotTech = new FragmentHotTech();
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ret = null;
            // Position order must match the tab buttons: stock, hold, news, basic, tech.
            switch (position) {
            case 0:
                ret = hotStock;
                break;
            case 1:
                ret = hotHoldStock;
                break;
            case 2:
                ret = hotNews;
                break;
            case 3:
                ret = hotBasic;
                break;
            case 4:
                ret = hotTech;
                break;
            default:
                ret = hotStock;
            }
            return ret;
        }
    }

    private ListView mListView;
    private ViewGroup mContainerView;

    private void addItem() {
        // Inflates with the container as parent only for layout params and attaches it manually
        // below; each row gets fixed sample text.
        final ViewGroup newView = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.list_item_stockdiggedbyme, mContainerView, false);
        ((TextView) newView.findViewById(R.id.txt_stockname)).setText("柳钢股份");
        ((TextView) newView.findViewById(R.id.textview_people_number))
                .setText("100人");
        newView.findViewById(R.id.delete_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 移除视图
                        mContainerView.removeView(newView);
                        // When the last row is removed, the empty-state text is shown again.
                        if (mContainerView.getChildCount() == 0)
                            (findViewById(R.id.txt_nodigstock))
                                    .setVisibility(View.VISIBLE);
                    }
                });

        // Inserting at index 0 puts the newest row at the top.
        mContainerView.addView(newView, 0);
    }

    public class MyAnimation extends Animation {
    }
}
