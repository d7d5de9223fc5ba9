package master.flame.danmaku.danmaku.parser;

/**
 * Stand-in for DanmakuFlameMaster's IDataSource: the raw danmaku data a loader read.
 */
public interface IDataSource<T> {
	T data();

	void release();
}
