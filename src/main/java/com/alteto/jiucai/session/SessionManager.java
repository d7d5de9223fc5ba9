/*
 * Holds the app-wide session as one shared instance backed by preferences. Logged-in state,
 * version info, the guided flag and the user profile are cached in fields and reloaded from
 * preferences by refresh. Most other flags, such as account state, sync date, county flag and
 * location, are read from and written to preferences on each call. Setters for cached values write
 * to preferences first and then to the field, so both stay in step.
 */
package com.alteto.jiucai.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.bean.User;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.util.DateUtil;
import com.alteto.jiucai.util.LogUtil;
import com.alteto.jiucai.util.PrefUtil;

public class SessionManager {
	
	/**
	 * The Context given to the first getInstance call is kept for the life of the process and used
	 * for every preference access.
	 */
	private static Context mCtx = null;
	private static SessionManager instance = null;

	private int appVerCode = -1;
	private String appVerName = null;

	private String userId = null;
	private String userToken = null;
	private String syncStockTime = "";
	private boolean guidedFlag;
	private User userProfile;
	
	private SessionManager() {
	}

	/**
	 * The first call builds the instance and loads it from preferences; later calls ignore their
	 * Context and return the same object.
	 */
	public static SessionManager getInstance(final Context ctx) {
		if (instance == null) {
			mCtx = ctx;
			instance = new SessionManager();
			instance.refresh();
		}
		return instance;
	}

	/**
	 * Nulls the id and token in preferences and in memory, so loggedin becomes false, then resets
	 * the stored profile to an empty object.
	 */
	public void logout() {
		SessionManager.getInstance(mCtx).setUserId(null);
		SessionManager.getInstance(mCtx).setUserToken(null);
		clearUserProfile();
	}

	public void refresh() {
		loadSystemInfo();
		setUserId(PrefUtil.getString(mCtx, "userId"));
		setUserToken(PrefUtil.getString(mCtx, "userToken"));
		setGuidedFlag(PrefUtil.getBoolean(mCtx, "guided"));
		loadUserProfile();
	}

	/**
	 * Takes alternating keys and values, e.g. ("nick", "a", "city", "b") sets two profile fields.
	 * An odd count changes nothing. After saving, refresh reloads every cached field, not only the
	 * profile.
	 */
	public void updateUserProfiles(final String... kv) {
		if (kv.length % 2 == 1) {
			return;
		}

		String json = PrefUtil.getString(mCtx, "userProfile", "{}");
		JSONObject user = JSONObject.parseObject(json);

		for (int i = 0; i < kv.length - 1; i += 2) {
			user.put(kv[i], kv[i + 1]);
		}

		PrefUtil.putString(mCtx, "userProfile", user.toJSONString());
		refresh();
	}

	public void clearUserProfile() {
		PrefUtil.putString(mCtx, "userProfile", "{}");
		refresh();
	}

	/**
	 * Falls back to an empty User when the stored JSON cannot be parsed or bound, so the profile
	 * field is set on every call.
	 */
	private void loadUserProfile() {
		User user = new User();

		try {
			String json = PrefUtil.getString(mCtx, "userProfile", "{}");
			JSONObject up = JSONObject.parseObject(json);
			user = JSON.toJavaObject(up, User.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.setUserProfile(user);
	}

	private void loadSystemInfo() {
		PackageInfo pi;
		try {
			pi = mCtx.getPackageManager().getPackageInfo(mCtx.getPackageName(), 0);
			this.setAppVerCode(pi.versionCode);
			this.setAppVerName(pi.versionName);
		} catch (Exception e) {
			LogUtil.e(e.getMessage(), e);
		}
	}

	/**
	 * Requires both the id and the token; either one null counts as logged out.
	 */
	public boolean loggedin() {
		return userId != null && userToken != null;
	}

	public boolean isGuided() {
		return guidedFlag;
	}

	public int getAppVerCode() {
		return appVerCode;
	}

	public void setAppVerCode(int appVerCode) {
		this.appVerCode = appVerCode;
	}

	public String getAppVerName() {
		return appVerName;
	}

	public void setAppVerName(String appVerName) {
		this.appVerName = appVerName;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Compares ignoring case, so "ABC" matches "abc"; a null on either side gives false.
	 */
	public boolean isSameUser(String newUserId) {
		return newUserId != null && this.userId != null && newUserId.equalsIgnoreCase(this.userId);
	}

	public void setUserId(String userId) {
		PrefUtil.putString(mCtx, "userId", userId);
		this.userId = userId;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		PrefUtil.putString(mCtx, "userToken", userToken);
		this.userToken = userToken;
	}

	/**
	 * The field is set only by setSyncStockTime and is not loaded by refresh, so it stays empty
	 * until a sync in this process.
	 */
	public String getSyncStockTime() {
		return syncStockTime;
	}
	
	@SuppressLint("SimpleDateFormat")
	public void setSyncStockTime() {
		syncStockTime = DateUtil.formatToday();
		PrefUtil.putString(mCtx, "syncStock", syncStockTime);
	}

	public boolean isAcctOpened() {
		return PrefUtil.getString(mCtx, "openAcct", "").equals("1");
	}

	public void setOpenAcct() {
		PrefUtil.putString(mCtx, "openAcct", "1");
	}

	public boolean isAcctBound() {
		return PrefUtil.getString(mCtx, "bindAcct", "").equals("1");
	}

	public void setBindAcct() {
		PrefUtil.putString(mCtx, "bindAcct", "1");
	}
	
	/**
	 * Due when no date is stored or today's string sorts after the stored one; on the same day
	 * compareTo gives 0 and the answer is false. This acts as a date check only if formatToday's
	 * strings sort in calendar order.
	 */
	public boolean shouldSyncStock(){
		String lastDate = PrefUtil.getString(mCtx, "syncStock");
		
        if(lastDate==null || DateUtil.formatToday().compareTo(lastDate) > 0){ 
            return true; 
        }
		return false;
	}

	public void setGuidedFlag(boolean guidedFlag) {
		PrefUtil.putBoolean(mCtx, "guided", guidedFlag);
		this.guidedFlag = guidedFlag;
	}

	public boolean isKaihuFlag() {
		return PrefUtil.getBoolean(mCtx, "kaihuFlag", false);
	}


	public void setKaihuFlag(boolean kaihuFlag) {
		PrefUtil.putBoolean(mCtx, "kaihuFlag", kaihuFlag);
	}


	public User getUserProfile() {
		return userProfile;
	}


	public void setUserProfile(User userProfile) {
		this.userProfile = userProfile;
	}

	public void setBlockedTime(long now) {
		PrefUtil.putLong(mCtx, "blockedTime", now);
	}
	
	public long getBlockedTime(){
		return PrefUtil.getLong(mCtx, "blockedTime", -1L);
	}

	public String getCountyFlag() {
		return PrefUtil.getString(mCtx, "countyCreated", "0");
	}

	public void setCountyFlag(String countyFlag) {
		PrefUtil.putString(mCtx, "countyCreated", countyFlag);
	}

	public String getLbsLatitude() {
		return PrefUtil.getString(mCtx, "lbsLatitude", "0");
	}

	public void setLbsLatitude(String latitude) {
		PrefUtil.putString(mCtx, "lbsLatitude", latitude);
	}

	public String getLbsLongitude() {
		return PrefUtil.getString(mCtx, "lblLongitude", "0");
	}

	public void setLbsLongitude(String longitude) {
		PrefUtil.putString(mCtx, "lblLongitude", longitude);
	}
	
	/**
	 * Clears the account flags, the lock pattern, the blocked time and the kaihu flag; user id,
	 * token and profile are left as they are.
	 */
	public void clearPrivatePrefs() {
		PrefUtil.putString(mCtx, "bindAcct", null);
		PrefUtil.putString(mCtx, "openAcct", null);
		new LockPatternUtils(mCtx).clearLock();
		PrefUtil.putLong(mCtx, "blockedTime", -1L);
		this.setKaihuFlag(false);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The output includes the user token.
		sb.append("userId:" + userId).append("\r\n");
		sb.append("userToken:" + userToken).append("\r\n");
		sb.append("guidedFlag:" + guidedFlag).append("\r\n");
		sb.append("appVerName:" + appVerName).append("\r\n");
		sb.append("appVerCode:" + appVerCode).append("\r\n");
		sb.append("userProfile:" + userProfile);
		return sb.toString();
	}
}
