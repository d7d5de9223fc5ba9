package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the QQ open SDK's Tencent entry point: sign-in succeeds at once with this
 * install's own open id (generated once and kept in the stand-in's SharedPreferences) and a
 * fresh access token; shares succeed at once. Every result reaches the listener on the main
 * thread.
 */
public class Tencent {
	private static final String PREFS = "tencent_standin";
	private static final String KEY_OPENID = "openid";
	/** 令牌有效期（秒） */
	private static final int EXPIRES_IN = 7776000;

	private final Context mContext;
	private final QQToken mToken;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private Tencent(String appId, Context context) {
		mContext = context.getApplicationContext();
		mToken = new QQToken();
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId, context);
	}

	public boolean isSessionValid() {
		return mToken.isSessionValid();
	}

	/**
	 * 登录：通过listener返回含ret、openid、access_token、expires_in的JSONObject
	 */
	public int login(Activity activity, String scope, IUiListener listener) {
		mToken.setOpenId(installOpenId());
		mToken.setAccessToken(randomHex(), EXPIRES_IN);
		JSONObject json = new JSONObject();
		try {
			json.put("ret", 0);
			json.put("openid", mToken.getOpenId());
			json.put("access_token", mToken.getAccessToken());
			json.put("expires_in", EXPIRES_IN);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		complete(listener, json);
		return 0;
	}

	public QQToken getQQToken() {
		return mToken;
	}

	public String getOpenId() {
		return mToken.getOpenId();
	}

	/** 本替身不经过其它Activity，结果已直接交给listener */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** 分享给QQ好友 */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		complete(listener, retOk());
	}

	/** 分享到QQ空间 */
	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		complete(listener, retOk());
	}

	/** 在主线程回调onComplete */
	private void complete(final IUiListener listener, final JSONObject json) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(json);
			}
		});
	}

	private static JSONObject retOk() {
		JSONObject json = new JSONObject();
		try {
			json.put("ret", 0);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	/** 本机（本次安装）固定的openid，首次使用时生成 */
	private String installOpenId() {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String openId = prefs.getString(KEY_OPENID, null);
		if (openId == null) {
			openId = randomHex();
			prefs.edit().putString(KEY_OPENID, openId).commit();
		}
		return openId;
	}

	private static String randomHex() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
	}
}
