/*
 * Boots the app under Robolectric as Android would and prints what the first screen shows. It
 * drains the services the application started and runs each once. It then waits until the stock
 * and county tables have rows, launches the launcher activity and follows each activity it starts
 * until none remain, asserting that the last one is GuideActivity.
 */
package com.alteto.jiucai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alteto.jiucai.app.ClientApp;
import com.alteto.jiucai.util.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's host: starts the app as Android would (the application, the services it started,
 * the launcher and the activities it opens) and prints the screen that shows. The README's start
 * command runs it.
 */
public class AppHost extends JobTest {

	@Test
	public void start() throws Exception {
		assertTrue(app() instanceof ClientApp);
		Intent service;
		while ((service = shadowOf(app()).getNextStartedService()) != null) {
			// The shadow only records start intents, so each service class is resolved through the
			// package manager and built by name; startCommand(0, 1) passes flags 0 and start id 1.
			ResolveInfo ri = app().getPackageManager().resolveService(service, 0);
			Robolectric.buildService(Class.forName(ri.serviceInfo.name).asSubclass(Service.class),
					service).create().startCommand(0, 1);
		}
		waitUntil(() -> count("stock") > 0 && count("county") > 0);

		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		Intent next;
		// Each started activity replaces screen, so the last one built is the one printed.
		while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
			screen = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
		assertEquals(GuideActivity.class, screen.getClass());
	}

	private static int count(String table) {
		SQLiteDatabase db = DBHelper.initDBHelper(app()).getReadableDatabase();
		// A query on a table that does not exist yet throws, which counts as zero rows so the wait
		// keeps polling.
		try (Cursor c = db.rawQuery("select count(*) from " + table, null)) {
			c.moveToFirst();
			return c.getInt(0);
		} catch (RuntimeException e) {
			return 0;
		} finally {
			db.close();
		}
	}

	/**
	 * Walks the view tree depth-first, skipping any subtree that is not VISIBLE and printing the
	 * non-empty TextView text indented by two spaces.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i));
			}
		}
	}
}
