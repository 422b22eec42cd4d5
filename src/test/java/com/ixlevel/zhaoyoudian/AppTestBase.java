/*
 * Base for every app test: a fresh StubServer per test, with the app's "debug" preferences
 * pointing at it. It also clears the app's static singletons as a new process would have them,
 * grants the manifest's permissions, and gives the phone a fixed IMEI. The helpers drive time.
 * start and settle run the main looper while background requests finish. waitFor polls a condition
 * under a 15 s limit. later moves the looper clock for delayed messages such as timers. Tests must
 * settle or wait after any action that starts a request, because replies reach the app by posts to
 * the main looper.
 */
package com.ixlevel.zhaoyoudian;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.ixlevel.zhaoyoudian.ui.WelcomeActivity2;

import stubserver.StubServer;

/**
 * Runs the app as the phone would: a fresh server replacement, the app's "debug" setting pointing
 * at it, the manifest's permissions granted, an IMEI, and the app's singletons cleared as a new
 * process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * The device id the app reads; tests use it as the server account key for a user who has not
	 * logged in.
	 */
	protected static final String IMEI = "860000000000001";
	protected StubServer server;
	protected Application app;

	@Before
	public void startPhone() throws Exception {
		// Native graphics (where a test asks for them) start here, on the test thread: started first
		// by the app's decoding on a worker thread, they can abort the JVM.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		server = StubServer.start();
		app = RuntimeEnvironment.getApplication();
		// Only static, non-final fields typed with the app's own classes are reset to null;
		// primitives, finals and library-typed statics keep their values.
		for (String c : new String[] { "network.NetWorkManager", "control.Person", "bucks.JiuBucksManager",
				"ui.AbstractLBSActivity", "adapter.ImageGetter" })
			for (Field f : Class.forName("com.ixlevel.zhaoyoudian." + c).getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
						&& f.getType().getName().startsWith("com.ixlevel")) {
					f.setAccessible(true);
					f.set(null, null);
				}
		// Written before any activity starts, so the app's first request already goes to this
		// test's server at baseUrl.
		app.getSharedPreferences("debug", Context.MODE_PRIVATE).edit()
				.putString("key", "{28AC3019-7386-48d7-A6E3-CF61FB0807D6}").putBoolean("is_enabled", true)
				.putString("host_url", server.baseUrl()).putString("update_url", server.baseUrl() + "update.do?")
				.commit();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
		// Every media source reports a 200 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts an activity as Android would, and lets its first requests finish. */
	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup runs create, start, resume and makes the activity visible; settle then lets its
		// first requests answer.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		settle();
		return c.get();
	}

	/** Starts WelcomeActivity2 as the launcher does and returns the screen it starts next. */
	protected Intent welcome() {
		Activity w = start(WelcomeActivity2.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// The welcome screen starts its next screen after a delay, so the test polls for it.
		waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
		return shadowOf(w).getNextStartedActivity();
	}

	/** Runs the main looper, waiting for the app's background requests, until cond holds. */
	protected void waitFor(BooleanSupplier cond) {
		// Fails after 15 s of wall time; each round runs all due main-looper messages, then sleeps
		// 20 ms so server and worker threads can post more.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets pending requests and the main looper's due messages finish (about half a second). */
	protected void settle() {
		// Fifteen rounds of idle and a 30 ms sleep, about 450 ms, enough for the stub server's
		// requests to come back.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Moves the main looper's clock on, as the user waiting would. */
	protected void later(long ms) {
		// idleFor moves the looper clock on and runs messages due within ms; settle then lets any
		// requests those messages started finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}
}
