/*
 * Plain WebChromeClient subclass that adds no behavior of its own.
 */
package com.alteto.jiucai.adapter;

import android.webkit.WebChromeClient;

/**
 * WebView默认的WebChromeClient(使页面中的alert等对话框可用)
 */
public class SimpleWebChromeClient extends WebChromeClient {

	public SimpleWebChromeClient() {
		super();
	}
}
