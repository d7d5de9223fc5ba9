/*
 * Builds the form parameters sent with a request. Each instance first adds the user id and token
 * from preferences under "u_". It then adds location coordinates and device brand, model, OS name
 * and release under "loc_". Any caller data goes in last under "z_". getParams returns the live
 * parameter set, so puts made after construction are sent too.
 */
package com.alteto.jiucai.bean;

import android.content.Context;
import android.os.Build;

import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.util.PrefUtil;

import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

/**
 * 封装请求数据类
 */
public class Request {
	public static final String PREFIX_USER = "u_";
	public static final String PREFIX_DATA = "z_";
	public static final String PREFIX_LOCATION = "loc_";

	private AjaxParams mParams = new AjaxParams();
	private Context mCtx;

	public Request(Context ctx) {
		mCtx = ctx;
		buildUser();
		buildLocation();
	}

	public Request(Context ctx, String key, String value) {
		this(ctx);
		// One data pair, added after the user and location fields.
		this.getParams().put(fKey(key), value);
	}

	public Request(Context ctx, Map<String, String> dataMap) {
		this(ctx);
		// Each map key is prefixed through fKey before being put.
		for (String key : dataMap.keySet()) {
			mParams.put(fKey(key), dataMap.get(key));
		}
	}

	public AjaxParams getParams() {
		return mParams;
	}

	/**
	 * 创建Location的数据
	 */
	private void buildLocation() {
		SessionManager sm = SessionManager.getInstance(mCtx);
		mParams.put(PREFIX_LOCATION + "longitude", sm.getLbsLongitude());
		mParams.put(PREFIX_LOCATION + "latitude", sm.getLbsLatitude());
		mParams.put(PREFIX_LOCATION + "brand", Build.BRAND);
		mParams.put(PREFIX_LOCATION + "model", Build.MODEL);
		mParams.put(PREFIX_LOCATION + "os", "Android");
		mParams.put(PREFIX_LOCATION + "sdk", Build.VERSION.RELEASE);
	}

	/**
	 * 创建用户的ID和令牌
	 */
	private void buildUser() {
		mParams.put(PREFIX_USER + "id", PrefUtil.getString(mCtx, "userId"));
		mParams.put(PREFIX_USER + "token",
				PrefUtil.getString(mCtx, "userToken"));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Request").append("=[");
		sb.append("mParams=" + mParams.toString()).append("");
		sb.append("]");
		return sb.toString();
	}

	/**
	 * 将key连接上请求标签
	 * 
	 * @param key
	 *            原始key
	 * @return 增加标签后的key
	 */
	public static String fKey(String key) {
		String pk = key;
		// Example: "price" becomes "z_price", while "z_price" is kept unchanged; a null key throws
		// NullPointerException.
		if (!key.startsWith(PREFIX_DATA)) {
			pk = PREFIX_DATA + key;
		}
		return pk;
	}
}
