package com.alteto.jiucai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.TeslaUtil;

import net.tsz.afinal.http.AjaxParams;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as a user would under Robolectric, against the stand-in server that the build
 * starts (system property app.server).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
	protected static final String PASSWORD = "abc12345";
	/**
	 * Seeded from the clock so separate runs start from different mobile numbers.
	 */
	private static long sMobile = System.currentTimeMillis() % 100000000L;

	/** The build starts the stand-in server beside the tests: wait until it answers. */
	@BeforeClass
	public static void awaitServer() throws Exception {
		URL url = new URL(System.getProperty("app.server"));
		// Up to 600 tries, 100 ms apart, for about a minute in all.
		for (int i = 0; i < 600; i++) {
			try (Socket s = new Socket(url.getHost(), url.getPort())) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		fail("no stand-in server at " + url);
	}

	/** Every test is a fresh install: the session singleton must not outlive the last test's application. */
	@Before
	public void freshSession() throws Exception {
		// Clears both fields so getInstance builds a new manager on this test's application.
		for (String name : new String[] { "instance", "mCtx" }) {
			Field f = SessionManager.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/**
	 * Lets the background work a test left running end inside it: its results then go to this
	 * test's main looper, which is dropped, not to the next test's.
	 */
	@After
	public void drainTasks() throws InterruptedException {
		// Waits at most 1000 × 20 ms, 20 s, and returns early once the pool is idle.
		for (int i = 0; i < 1000 && !tasksIdle(); i++) {
			Thread.sleep(20);
		}
	}

	private static boolean tasksIdle() {
		// Counts both running and queued tasks on the shared AsyncTask pool.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	/** Waits for the app's background tasks to end and runs their results. */
	protected static void settle() {
		// Idles only after the pool is empty, so the posted results are there to run.
		waitUntil(JobTest::tasksIdle);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets the main looper run until the condition holds: the app's tasks finish off the main thread. */
	protected static void waitUntil(BooleanSupplier done) {
		// Sets a 20 s deadline. The looper is idled each round so posted results run before the
		// condition is checked.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				// A real sleep is needed because the work runs on other threads.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Opens an activity with String extras, as TeslaUtil.gotoActivity does. */
	protected static <T extends Activity> T open(Class<T> cls, String... kv) {
		Intent i = new Intent(app(), cls);
		for (int k = 0; k + 1 < kv.length; k += 2) {
			i.putExtra(kv[k], kv[k + 1]);
		}
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** The activity the app started last, checked against the expected screen. */
	protected static Intent started(Class<?> expected) {
		// Each call uses up one started intent, so calls must follow the starts in order.
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no activity started", next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Opens the activity the app started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Class<T> expected) {
		Intent next = started(expected);
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Lets the main looper's clock run on, for the app's delayed posts. */
	protected static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idle();
		// Runs what is due now first, then moves the clock on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String str(int resId) {
		return app().getString(resId);
	}

	/** Waits for the next toast the app shows and returns it. */
	protected static String awaitToast() {
		// Resetting makes the next call wait for a new toast instead of returning this one.
		waitUntil(() -> toast() != null);
		String t = toast();
		ShadowToast.reset();
		return t;
	}

	protected static String newMobile() {
		// Increments first, then keeps eight digits: 1234 gives 15800001235, and 99999999 wraps to
		// 15800000000.
		return "158" + String.format("%08d", ++sMobile % 100000000L);
	}

	/** Posts to the stand-in server through the app's own request and HTTP code. */
	protected static JSONObject post(String path, String... kv) {
		Map<String, String> data = new HashMap<String, String>();
		for (int k = 0; k + 1 < kv.length; k += 2) {
			data.put(kv[k], kv[k + 1]);
		}
		// Uses the app's own request parameters and sends synchronously on the test thread.
		return JSONObject.parseObject(HttpUtil.postSync("http://www.stockapp.example/api/v1/" + path
				+ ".json", new Request(app(), data).getParams()));
	}

	/** The code the stand-in last sent by SMS to the mobile, as the phone shows it. */
	protected static String sms(String mobile) {
		return HttpUtil.postSync("http://sms.example/stub/sms?mobile_no=" + mobile, new AjaxParams());
	}

	/** Registers a new mobile user on the server and keeps the session, as a login would. */
	protected static String loginNewUser() {
		String mobile = newMobile();
		// A code must be sent first so sms() has one for this mobile.
		post("captchas/send", "sms_type", "signin", "mobile_no", mobile);
		JSONObject r = post("users/signin", "mobile_no", mobile, "captcha", sms(mobile), "password",
				TeslaUtil.encodePwd(PASSWORD));
		SessionManager sm = SessionManager.getInstance(app());
		// The guided flag makes launching skip the guide.
		sm.setGuidedFlag(true);
		sm.setUserId(r.getString("z_user_id"));
		sm.setUserToken(r.getString("z_token"));
		sm.updateUserProfiles("id", r.getString("z_user_id"), "mobileNo", mobile);
		return mobile;
	}
}
