package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;

/**
 * Stand-in for DanmakuFlameMaster's BaseDanmakuParser: turns a data source into danmakus; the
 * danmaku view gives it its displayer and reads the danmakus when it is prepared.
 */
public abstract class BaseDanmakuParser {
	protected IDataSource<?> mDataSource;
	protected IDisplayer mDisp;

	public BaseDanmakuParser load(IDataSource<?> source) {
		mDataSource = source;
		return this;
	}

	public BaseDanmakuParser setDisplayer(IDisplayer disp) {
		mDisp = disp;
		return this;
	}

	public IDisplayer getDisplayer() {
		return mDisp;
	}

	/** 解析得到的弹幕 */
	public IDanmakus getDanmakus() {
		return parse();
	}

	protected abstract IDanmakus parse();
}
