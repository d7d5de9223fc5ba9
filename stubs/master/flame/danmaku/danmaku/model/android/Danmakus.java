package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for DanmakuFlameMaster's Danmakus: a thread-safe list of bullet comments.
 */
public class Danmakus implements IDanmakus {
	private final List<BaseDanmaku> mItems = Collections.synchronizedList(new ArrayList<BaseDanmaku>());

	@Override
	public void addItem(BaseDanmaku item) {
		mItems.add(item);
	}
}
