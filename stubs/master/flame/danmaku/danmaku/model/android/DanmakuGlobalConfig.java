package master.flame.danmaku.danmaku.model.android;

/**
 * Stand-in for DanmakuFlameMaster's DanmakuGlobalConfig: the shared danmaku settings (here the
 * text style).
 */
public class DanmakuGlobalConfig {
	public static final DanmakuGlobalConfig DEFAULT = new DanmakuGlobalConfig();

	private int mDanmakuStyle;
	private float[] mStyleValues;

	/** 设置文字样式（2为描边）及其参数（如描边宽度） */
	public DanmakuGlobalConfig setDanmakuStyle(int style, float... values) {
		mDanmakuStyle = style;
		mStyleValues = values;
		return this;
	}
}
