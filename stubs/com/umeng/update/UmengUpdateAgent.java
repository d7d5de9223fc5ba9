package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the Umeng update SDK's UmengUpdateAgent: checks nothing and never offers an
 * update.
 */
public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}
