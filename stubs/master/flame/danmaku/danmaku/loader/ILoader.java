package master.flame.danmaku.danmaku.loader;

import master.flame.danmaku.danmaku.parser.IDataSource;

import java.io.InputStream;

/**
 * Stand-in for DanmakuFlameMaster's ILoader: reads danmaku data from a stream into a data
 * source.
 */
public interface ILoader {
	void load(InputStream in) throws IllegalDataException;

	IDataSource<?> getDataSource();
}
