package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

/**
 * Stand-in for DanmakuFlameMaster's DanmakuFactory: makes an empty bullet comment of a type.
 */
public class DanmakuFactory {

	/** type：1从右到左滚动，6从左到右滚动 */
	public static BaseDanmaku createDanmaku(int type) {
		return new BaseDanmaku(type);
	}
}
