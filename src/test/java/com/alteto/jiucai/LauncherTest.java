/*
 * Starts SplashActivity and reads which activity it starts next, for three session states. A fresh
 * install goes to GuideActivity. A guided user who has not logged in goes to SigninActivity. A
 * guided user with both a user id and a token goes to BridgeActivity. The splash must finish
 * itself in each case.
 */
package com.alteto.jiucai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alteto.jiucai.session.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The launcher's three routes. */
public class LauncherTest extends JobTest {

	private String launch() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(splash.isFinishing());
		// getNextStartedActivity takes the intent off the queue, so each launch() reads only the
		// activity its own splash started.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	@Test
	public void freshInstallOpensGuide() {
		assertEquals(GuideActivity.class.getName(), launch());
	}

	@Test
	public void guidedOpensSigninUntilLoggedIn() {
		SessionManager sm = SessionManager.getInstance(RuntimeEnvironment.getApplication());
		sm.setGuidedFlag(true);
		assertEquals(SigninActivity.class.getName(), launch());
		sm.setUserId("1");
		sm.setUserToken("t");
		// Both id and token are set before BridgeActivity is expected.
		assertEquals(BridgeActivity.class.getName(), launch());
	}
}
