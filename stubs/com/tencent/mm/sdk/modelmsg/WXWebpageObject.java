package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the old WeChat SDK's WXWebpageObject: a web page shared by its address.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;

	public WXWebpageObject(String url) {
		webpageUrl = url;
	}
}
