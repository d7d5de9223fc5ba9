/*
 * Checks DigStockActivity, covering its five-page pager with tab buttons and a sliding underline,
 * and the box of stocks the user has dug. Each tab click must switch the pager page and start an
 * underline animation. slide() plays that animation to its end by hand and reads the horizontal
 * translation it stops at. With that, the test checks that the underline moves in equal steps of
 * one tab width and that only the chosen tab turns red. The second test deletes rows from the box
 * until it is empty.
 */
package com.alteto.jiucai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** 开始挖股：五页、页签与滑动下划线、我挖的股票盒 */
public class DigStockTest extends DigTest {

	private static int color(DigStockActivity a, int id) {
		// Returns the color currently applied, compared below against gy_red and gy_dark.
		return ((TextView) a.findViewById(id)).getCurrentTextColor();
	}

	/** 像逐帧绘制那样把下划线的动画走完，返回它停下的横向位置 */
	private static float slide(View cursor) {
		Animation an = cursor.getAnimation();
		// The animation must be initialized before getTransformation. The step at time 0 starts
		// it, and the step at 1000 ms is taken as past its end, so the result is its final
		// position.
		an.initialize(0, 0, 0, 0);
		Transformation tr = new Transformation();
		an.getTransformation(0, tr);
		an.getTransformation(1000, tr);
		float[] m = new float[9];
		tr.getMatrix().getValues(m);
		// MTRANS_X is the horizontal translation in the transform matrix.
		return m[Matrix.MTRANS_X];
	}

	@Test
	public void pagesFollowTheTabs() {
		loginNewUser();
		DigStockActivity a = open(DigStockActivity.class);
		assertEquals("开始挖股", text(a, R.id.title_text));
		ViewPager pager = (ViewPager) a.findViewById(R.id.vPager);
		assertEquals(5, pager.getAdapter().getCount());
		waitUntil(() -> a.findViewById(R.id.listview_increase) != null);
		ExpandableListView hot = (ExpandableListView) a.findViewById(R.id.listview_increase);
		// The first page's expandable list has six groups, and the first is "涨幅榜".
		assertEquals(6, hot.getExpandableListAdapter().getGroupCount());
		assertEquals("涨幅榜", hot.getExpandableListAdapter().getGroup(0));

		int[] tabs = { R.id.btn_hot_stock, R.id.btn_hot_hold, R.id.btn_hot_views, R.id.btn_hot_basics, R.id.btn_hot_tech };
		int red = a.getResources().getColor(R.color.gy_red), dark = a.getResources().getColor(R.color.gy_dark);
		float one = 0;
		// Tab 1 is visited first so that one holds its offset before the other tabs are checked.
		// Every other tab must end at t times that offset: if tab 1 ends at 144, tab 4 must end at
		// 576 and tab 0 at 0.
		for (int t : new int[] { 1, 2, 4, 3, 0 }) {
			click(a, tabs[t]);
			assertEquals(t, pager.getCurrentItem());
			// 下划线滑到该页签下，滑完后只有该页签变红
			float x = slide(a.findViewById(R.id.cursor));
			one = t == 1 ? x : one;
			// Requiring a positive step stops the multiple check from passing when every offset is
			// 0.
			assertTrue(one > 0);
			assertEquals(t * one, x, 0.01);
			for (int k = 0; k < 5; k++) {
				assertEquals(k == t ? red : dark, color(a, tabs[k]));
			}
		}
		click(a, R.id.btn_hot_hold);
		// The other pages build their lists only once shown, so each is awaited before it is read.
		waitUntil(() -> a.findViewById(R.id.listview_hothold) != null);
		assertEquals("持仓榜", ((ExpandableListView) a.findViewById(R.id.listview_hothold)).getExpandableListAdapter().getGroup(0));
		click(a, R.id.btn_hot_views);
		waitUntil(() -> a.findViewById(R.id.listview_hotnews) != null
				&& a.findViewById(R.id.listview_hotnews).getVisibility() == View.VISIBLE);
		assertTrue(((ListView) a.findViewById(R.id.listview_hotnews)).getAdapter().getCount() > 0);
	}

	@Test
	public void dugBoxRowsDeleteToEmpty() {
		// Without a login, the box must still show three rows with fixed contents, with both the
		// list view and the empty label hidden.
		DigStockActivity a = open(DigStockActivity.class);
		ViewGroup box = (ViewGroup) a.findViewById(R.id.container);
		assertEquals(3, box.getChildCount());
		assertEquals(View.GONE, a.findViewById(R.id.listview_digstock).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.txt_nodigstock).getVisibility());
		assertEquals("柳钢股份", ((TextView) box.getChildAt(0).findViewById(R.id.txt_stockname)).getText().toString());
		assertEquals("100人", ((TextView) box.getChildAt(0).findViewById(R.id.textview_people_number)).getText().toString());
		// Deleting the first row on each pass takes the count from 3 to 2, 1 and 0. The empty
		// label may show only once the count reaches 0.
		for (int n = 2; n >= 0; n--) {
			box.getChildAt(0).findViewById(R.id.delete_button).performClick();
			assertEquals(n, box.getChildCount());
			assertEquals(n == 0 ? View.VISIBLE : View.GONE, a.findViewById(R.id.txt_nodigstock).getVisibility());
		}
	}
}
