package master.flame.danmaku.danmaku.model;

/**
 * Stand-in for DanmakuFlameMaster's IDanmakus: a collection of bullet comments.
 */
public interface IDanmakus {
	void addItem(BaseDanmaku item);
}
