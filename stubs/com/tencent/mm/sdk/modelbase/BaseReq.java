package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the old WeChat SDK's BaseReq: a request the app sends to WeChat (or WeChat to
 * the app).
 */
public abstract class BaseReq {
	/** 请求的标识，原样带回响应 */
	public String transaction;
	public String openId;
}
