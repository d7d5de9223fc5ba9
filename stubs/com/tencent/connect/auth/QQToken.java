package com.tencent.connect.auth;

/**
 * Stand-in for the QQ open SDK's QQToken: the open id and access token of a QQ session.
 */
public class QQToken {
	private String mOpenId;
	private String mAccessToken;
	private long mExpireTime;

	public String getOpenId() {
		return mOpenId;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/** 设置令牌及有效期（秒） */
	public void setAccessToken(String accessToken, long expiresIn) {
		mAccessToken = accessToken;
		mExpireTime = System.currentTimeMillis() + expiresIn * 1000;
	}

	/** 已有令牌且未过期 */
	public boolean isSessionValid() {
		return mAccessToken != null && System.currentTimeMillis() < mExpireTime;
	}
}
