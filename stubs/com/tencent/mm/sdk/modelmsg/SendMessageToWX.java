package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the old WeChat SDK's SendMessageToWX: the share request and its answer.
 */
public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	/** 分享请求 */
	public static class Req extends BaseReq {
		/** 分享给好友 */
		public static final int WXSceneSession = 0;
		/** 分享到朋友圈 */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}

	/** 分享响应 */
	public static class Resp extends BaseResp {
	}
}
