package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Stand-in for DanmakuFlameMaster's DanmakuSurfaceView: a plain View that draws nothing but
 * keeps the danmakus added to it and its state (prepared, started, paused, shown) and play
 * time. prepare() gives the parser a displayer with the screen density, takes its danmakus and
 * then calls the callback's prepared() on the main thread.
 */
public class DanmakuSurfaceView extends View implements IDanmakuView {
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private DrawHandler.Callback mCallback;
	private IDanmakus mDanmakus = new Danmakus();
	private boolean mPrepared;
	private boolean mStarted;
	private boolean mPaused;
	private boolean mDanmakuVisible = true;
	private boolean mShowFps;
	private boolean mDrawingCache;
	/** 已播放时间（毫秒，不含当前这段） */
	private long mPlayedTime;
	/** 当前这段开始播放的时刻 */
	private long mResumedAt;

	public DanmakuSurfaceView(Context context) {
		super(context);
	}

	public DanmakuSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DanmakuSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setCallback(DrawHandler.Callback callback) {
		mCallback = callback;
	}

	@Override
	public void prepare(BaseDanmakuParser parser) {
		final float density = getResources().getDisplayMetrics().density;
		parser.setDisplayer(new IDisplayer() {
			@Override
			public float getDensity() {
				return density;
			}
		});
		IDanmakus danmakus = parser.getDanmakus();
		mDanmakus = danmakus != null ? danmakus : new Danmakus();
		mPrepared = true;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mPrepared && mCallback != null) {
					mCallback.prepared();
				}
			}
		});
	}

	@Override
	public boolean isPrepared() {
		return mPrepared;
	}

	/** 从0开始播放 */
	@Override
	public void start() {
		if (!mPrepared) {
			return;
		}
		mStarted = true;
		mPaused = false;
		mPlayedTime = 0;
		mResumedAt = SystemClock.uptimeMillis();
	}

	@Override
	public void pause() {
		if (mStarted && !mPaused) {
			mPlayedTime += SystemClock.uptimeMillis() - mResumedAt;
			mPaused = true;
		}
	}

	@Override
	public void resume() {
		if (mStarted && mPaused) {
			mResumedAt = SystemClock.uptimeMillis();
			mPaused = false;
		}
	}

	@Override
	public boolean isPaused() {
		return mPaused;
	}

	@Override
	public void show() {
		mDanmakuVisible = true;
	}

	@Override
	public void hide() {
		mDanmakuVisible = false;
	}

	/** 弹幕未隐藏且视图可见 */
	@Override
	public boolean isShown() {
		return mDanmakuVisible && super.isShown();
	}

	@Override
	public void showFPS(boolean show) {
		mShowFps = show;
	}

	@Override
	public void enableDanmakuDrawingCache(boolean enable) {
		mDrawingCache = enable;
	}

	@Override
	public long getCurrentTime() {
		if (!mStarted) {
			return 0;
		}
		return mPaused ? mPlayedTime : mPlayedTime + SystemClock.uptimeMillis() - mResumedAt;
	}

	@Override
	public void addDanmaku(BaseDanmaku item) {
		mDanmakus.addItem(item);
	}

	/** 停止播放并丢弃所有弹幕 */
	@Override
	public void release() {
		mPrepared = false;
		mStarted = false;
		mPaused = false;
		mDanmakus = new Danmakus();
	}
}
