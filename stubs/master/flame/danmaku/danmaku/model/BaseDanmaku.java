package master.flame.danmaku.danmaku.model;

/**
 * Stand-in for DanmakuFlameMaster's BaseDanmaku: one bullet comment (text, time and looks);
 * made by DanmakuFactory.createDanmaku.
 */
public class BaseDanmaku {
	/** 弹幕类型：1从右到左滚动，6从左到右滚动 */
	public final int type;
	public String text;
	/** 出现时间（毫秒） */
	public long time;
	public int padding;
	public byte priority;
	public float textSize;
	public int textColor;
	public int textShadowColor;
	public int borderColor;

	public BaseDanmaku(int type) {
		this.type = type;
	}
}
