package com.tencent.tauth;

/**
 * Stand-in for the QQ open SDK's IUiListener: the callback of sign-in, user-info and share
 * calls.
 */
public interface IUiListener {
	/** 成功，response为JSONObject */
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
