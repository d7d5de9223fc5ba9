package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.DanmakuTimer;

/**
 * Stand-in for DanmakuFlameMaster's DrawHandler: here only the home of the Callback that a
 * danmaku view calls once it is prepared.
 */
public final class DrawHandler {

	private DrawHandler() {
	}

	/** 弹幕视图的回调 */
	public interface Callback {
		/** prepare完成 */
		void prepared();

		void updateTimer(DanmakuTimer timer);
	}
}
