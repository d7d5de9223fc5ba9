package net.tsz.afinal.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the afinal library's AjaxParams: the string and file parameters of a request,
 * in the order they were put; FinalHttp.postSync sends them.
 */
public class AjaxParams {
	private final Map<String, String> mUrlParams = new LinkedHashMap<String, String>();
	private final Map<String, File> mFileParams = new LinkedHashMap<String, File>();

	/** 添加字符串参数，key或value为null时忽略 */
	public void put(String key, String value) {
		if (key != null && value != null) {
			mUrlParams.put(key, value);
		}
	}

	/** 添加文件参数，文件不存在时抛出FileNotFoundException */
	public void put(String key, File file) throws FileNotFoundException {
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException(String.valueOf(file));
		}
		mFileParams.put(key, file);
	}

	/** 字符串参数 */
	public Map<String, String> getUrlParams() {
		return mUrlParams;
	}

	/** 文件参数 */
	public Map<String, File> getFileParams() {
		return mFileParams;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : mUrlParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		for (Map.Entry<String, File> e : mFileParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append("=FILE");
		}
		return sb.toString();
	}
}
