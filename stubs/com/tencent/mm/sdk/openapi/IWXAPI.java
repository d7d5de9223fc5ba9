package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the old WeChat SDK's IWXAPI: the app's handle for talking to WeChat.
 */
public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** 微信支持的API版本 */
	int getWXAppSupportAPI();

	/** 发送请求，微信的响应送到应用的 .wxapi.WXEntryActivity */
	boolean sendReq(BaseReq req);

	/** 从微信发来的Intent读出响应交给handler；Intent中没有响应时返回false */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
