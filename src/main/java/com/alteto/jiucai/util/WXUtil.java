/*
 * Creates a WeChat API object bound to the app id and registers the app with WeChat before
 * returning it.
 */
package com.alteto.jiucai.util;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信接口工具
 */
public final class WXUtil {

	/** 与WXEntryActivity一致的微信APP_ID */
	public static final String APP_ID = "WX_APP_ID_PLACEHOLDER";

	/**
	 * 创建微信接口并向微信注册本应用
	 */
	public static IWXAPI registerWX(Context ctx) {
		IWXAPI api = WXAPIFactory.createWXAPI(ctx, APP_ID);
		// Registration is repeated on every call.
		api.registerApp(APP_ID);
		return api;
	}
}
