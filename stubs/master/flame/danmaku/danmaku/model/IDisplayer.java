package master.flame.danmaku.danmaku.model;

/**
 * Stand-in for DanmakuFlameMaster's IDisplayer: the screen a danmaku view draws on.
 */
public interface IDisplayer {
	/** 屏幕密度 */
	float getDensity();
}
