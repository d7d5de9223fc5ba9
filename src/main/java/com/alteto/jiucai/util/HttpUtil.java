/*
 * Sends synchronous POST requests through FinalHttp, optionally redirected to another server set
 * by a system property. postSync rewrites the URL with toServerUrl, blocks until the reply
 * arrives, and turns a missing body into an exception.
 */
package com.alteto.jiucai.util;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

/**
 * 同步HTTP请求工具
 */
public final class HttpUtil {

	/**
	 * 系统属性：设置后(如http://127.0.0.1:18765)请求改发到该服务器，保留原URL的路径和查询串
	 */
	private static final String PROP_SERVER = "app.server";

	/**
	 * 同步POST(含文件参数时为multipart)，返回响应体
	 * 
	 * @throws IllegalStateException 请求失败、无响应时
	 */
	public static String postSync(String url, AjaxParams params) {
		Object body = new FinalHttp().postSync(toServerUrl(url), params);
		if (body == null) {
			throw new IllegalStateException("请求失败: " + url);
		}
		return body.toString();
	}

	/**
	 * 未设置app.server时原样返回，否则换成该服务器地址加原URL的路径(及查询串)
	 */
	private static String toServerUrl(String url) {
		String server = System.getProperty(PROP_SERVER);
		if (server == null || server.length() == 0) {
			return url;
		}
		int scheme = url.indexOf("://");
		// The path starts at the first '/' after "://", or after the start of the string when
		// there is no scheme. A URL with a host and /api/v1/x.json?a=1 keeps /api/v1/x.json?a=1;
		// one with no path becomes /.
		int slash = url.indexOf('/', scheme < 0 ? 0 : scheme + 3);
		String path = slash < 0 ? "/" : url.substring(slash);
		// A trailing slash on the server is dropped, so the joined URL has only one slash there.
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return server + path;
	}
}
