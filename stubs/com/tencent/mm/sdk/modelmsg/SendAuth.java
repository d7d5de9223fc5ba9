package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the old WeChat SDK's SendAuth: the sign-in request and its answer carrying the
 * authorization code.
 */
public final class SendAuth {

	private SendAuth() {
	}

	/** 授权请求 */
	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	/** 授权响应 */
	public static class Resp extends BaseResp {
		/** 授权码 */
		public String code;
		/** 请求中的state，原样带回 */
		public String state;
	}
}
