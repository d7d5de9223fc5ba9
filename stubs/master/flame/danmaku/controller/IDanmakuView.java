package master.flame.danmaku.controller;

import android.view.View;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Stand-in for DanmakuFlameMaster's IDanmakuView: the controls of a danmaku (bullet comment)
 * view.
 */
public interface IDanmakuView {
	View getView();

	void setVisibility(int visibility);

	void setCallback(DrawHandler.Callback callback);

	/** 准备弹幕（解析parser的数据），完成后回调Callback.prepared() */
	void prepare(BaseDanmakuParser parser);

	boolean isPrepared();

	void start();

	void pause();

	void resume();

	boolean isPaused();

	/** 显示弹幕 */
	void show();

	/** 隐藏弹幕 */
	void hide();

	void showFPS(boolean show);

	void enableDanmakuDrawingCache(boolean enable);

	/** 弹幕播放的当前时间（毫秒） */
	long getCurrentTime();

	void addDanmaku(BaseDanmaku item);

	void release();
}
