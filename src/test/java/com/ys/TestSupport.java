package com.ys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.ys.activity.MainTabActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Shared test steps: the stub server, waiting for the app's background work, and the tab host's part. */
public final class TestSupport {

	private TestSupport() {
	}

	public static void startServer() {
		StubServer.ensureRunning();
	}

	/** Runs the main looper (and its delayed posts) until cond holds; fails after 15 s. */
	public static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Does the TabHost's part under Robolectric: starts the current tab's activity inside main. */
	public static <T extends Activity> T currentTab(MainTabActivity main, Class<T> cls) {
		TabHost tabHost = main.getTabHost();
		Intent intent = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		shadowOf(controller.get()).setParent(main);
		return controller.setup().get();
	}
}
