package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ open SDK's UserInfo: answers getUserInfo on the main thread with ret 0
 * and a nickname, gender and avatar address derived from the token's open id.
 */
public class UserInfo {
	private final QQToken mToken;

	public UserInfo(Context context, QQToken token) {
		mToken = token;
	}

	public void getUserInfo(final IUiListener listener) {
		// Answers without any network request, unlike the QQ SDK.
		String openId = mToken.getOpenId();
		final JSONObject json = new JSONObject();
		try {
			json.put("ret", 0);
			json.put("nickname", "QQ用户" + openId.substring(openId.length() - 4));
			json.put("gender", "男");
			json.put("figureurl_qq_2", "https://qq.example/avatar/" + openId + "/100");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(json);
			}
		});
	}
}
