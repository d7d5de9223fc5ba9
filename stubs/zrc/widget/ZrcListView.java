package zrc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Stand-in for ZrcListView: a plain ListView with refresh and load-more. refresh() calls the
 * refresh listener; setRefreshSuccess ends the refresh. startLoadMore() turns
 * load-more on: the load-more listener is then called once the last row is on screen, and
 * setLoadMoreSuccess ends that load; stopLoadMore() turns load-more off. Header and footer keep
 * their settings and draw nothing; the item animations are only kept.
 */
public class ZrcListView extends ListView {

	/** 刷新或加载更多开始时的回调 */
	public interface OnStartListener {
		void onStart();
	}

	private SimpleHeader mHeader;
	private SimpleFooter mFooter;
	private int mItemAnimForTopIn;
	private int mItemAnimForBottomIn;
	private OnStartListener mOnRefreshStartListener;
	private OnStartListener mOnLoadMoreStartListener;
	private boolean mRefreshing;
	private boolean mLoadMoreEnabled;
	private boolean mLoadingMore;

	public ZrcListView(Context context) {
		this(context, null);
	}

	public ZrcListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public ZrcListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadMoreIfEnabled();
				}
			}
		});
	}

	public void setHeadable(SimpleHeader header) {
		mHeader = header;
	}

	public void setFootable(SimpleFooter footer) {
		mFooter = footer;
	}

	public void setItemAnimForTopIn(int animRes) {
		mItemAnimForTopIn = animRes;
	}

	public void setItemAnimForBottomIn(int animRes) {
		mItemAnimForBottomIn = animRes;
	}

	public void setOnRefreshStartListener(OnStartListener listener) {
		mOnRefreshStartListener = listener;
	}

	public void setOnLoadMoreStartListener(OnStartListener listener) {
		mOnLoadMoreStartListener = listener;
	}

	/** 开始刷新，调用刷新监听 */
	public void refresh() {
		if (mRefreshing) {
			return;
		}
		mRefreshing = true;
		if (mOnRefreshStartListener != null) {
			mOnRefreshStartListener.onStart();
		}
	}

	/** 刷新成功，msg为提示 */
	public void setRefreshSuccess(String msg) {
		mRefreshing = false;
		if (mHeader != null) {
			mHeader.mMessage = msg;
		}
	}

	/** 开启加载更多：滚到最后一行时调用加载更多监听 */
	public void startLoadMore() {
		mLoadMoreEnabled = true;
	}

	/** 本次加载更多完成 */
	public void setLoadMoreSuccess() {
		mLoadingMore = false;
	}

	/** 关闭加载更多 */
	public void stopLoadMore() {
		mLoadMoreEnabled = false;
		mLoadingMore = false;
	}

	private void loadMoreIfEnabled() {
		if (!mLoadMoreEnabled || mLoadingMore || mRefreshing || mOnLoadMoreStartListener == null) {
			return;
		}
		mLoadingMore = true;
		mOnLoadMoreStartListener.onStart();
	}
}
