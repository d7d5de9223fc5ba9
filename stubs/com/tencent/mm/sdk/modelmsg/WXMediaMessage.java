package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the old WeChat SDK's WXMediaMessage: the shared content (media object, title,
 * thumbnail).
 */
public class WXMediaMessage {

	/** 分享的媒体对象 */
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String title;
	/** 缩略图数据 */
	public byte[] thumbData;
}
