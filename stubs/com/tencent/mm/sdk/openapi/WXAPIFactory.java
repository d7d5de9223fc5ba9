package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.UUID;

/**
 * Stand-in for the old WeChat SDK's WXAPIFactory: the IWXAPI it makes plays WeChat itself.
 * sendReq answers at once with errCode ERR_OK by starting the app's
 * &lt;package&gt;.wxapi.WXEntryActivity with the response in the intent extras (a SendAuth.Resp
 * with a fresh random code and the request's state, or a SendMessageToWX.Resp for a share);
 * handleIntent reads it back.
 */
public class WXAPIFactory {
	private static final String EXTRA_TYPE = "wxstandin_type";
	private static final String EXTRA_ERRCODE = "wxstandin_errcode";
	private static final String EXTRA_TRANSACTION = "wxstandin_transaction";
	private static final String EXTRA_CODE = "wxstandin_code";
	private static final String EXTRA_STATE = "wxstandin_state";
	private static final String TYPE_AUTH = "auth";
	private static final String TYPE_SHARE = "share";

	/** 支持朋友圈分享的版本 */
	private static final int SUPPORT_API = 0x21020001;

	/**
	 * The app id, and checkSignature below, are ignored here, while the real SDK keeps them for
	 * its calls to WeChat.
	 */
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApi(context);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(context);
	}

	private static class WXApi implements IWXAPI {
		private final Context mContext;

		WXApi(Context context) {
			mContext = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		/**
		 * This always returns true, while the real SDK reports whether WeChat is installed on the
		 * device.
		 */
		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		/**
		 * This value is fixed here, while the real SDK reads the supported API level from the
		 * installed WeChat.
		 */
		@Override
		public int getWXAppSupportAPI() {
			return SUPPORT_API;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			String pkg = mContext.getPackageName();
			Intent intent = new Intent();
			intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
			if (req instanceof SendAuth.Req) {
				intent.putExtra(EXTRA_TYPE, TYPE_AUTH);
				intent.putExtra(EXTRA_CODE, UUID.randomUUID().toString().replace("-", ""));
				intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
			} else if (req instanceof SendMessageToWX.Req) {
				intent.putExtra(EXTRA_TYPE, TYPE_SHARE);
			} else {
				return false;
			}
			intent.putExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
			intent.putExtra(EXTRA_TRANSACTION, req.transaction);
			if (!(mContext instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			mContext.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			String type = intent == null ? null : intent.getStringExtra(EXTRA_TYPE);
			BaseResp resp;
			if (TYPE_AUTH.equals(type)) {
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.code = intent.getStringExtra(EXTRA_CODE);
				auth.state = intent.getStringExtra(EXTRA_STATE);
				resp = auth;
			} else if (TYPE_SHARE.equals(type)) {
				resp = new SendMessageToWX.Resp();
			} else {
				return false;
			}
			resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onResp(resp);
			return true;
		}
	}
}
