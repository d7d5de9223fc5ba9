/*
 * A process-wide registry of activities keyed by name, created eagerly as one instance, so that a
 * single call can finish every registered activity.
 */
package com.alteto.jiucai.util;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * 登记打开的页面，以便一次全部关闭
 */
public final class ActivityTaskManager {

	private static ActivityTaskManager instance = new ActivityTaskManager();

	private final Map<String, Activity> mActivities = new HashMap<String, Activity>();

	private ActivityTaskManager() {
	}

	public static ActivityTaskManager getInstance() {
		return instance;
	}

	/**
	 * 登记页面，同名的替换旧的
	 */
	public void putActivity(String name, Activity activity) {
		// The map holds each activity until closeAllActivity clears it; nothing removes a single
		// entry.
		mActivities.put(name, activity);
	}

	/**
	 * 关闭所有登记的页面并清空
	 */
	public void closeAllActivity() {
		for (Activity activity : mActivities.values()) {
			// Activities that are already finishing are skipped, but they are still dropped when
			// the map is cleared.
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		mActivities.clear();
	}
}
