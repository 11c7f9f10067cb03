/*
 * Shared steps for the Robolectric tests. Host rebuilds the app's data folders before
 * YsApplication starts, and waitUntil drives the main looper while background threads finish,
 * which every test uses to wait for network results. login makes a blocking HTTP call to the stub
 * server, so startServer must have run first, usually from a @BeforeClass hook. login stores the
 * session and the "user" prefs that later screens read. fix pushes a location through the shadow
 * LocationManager, so only listeners already registered for GPS hear it.
 */
package com.ys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TabHost;

import com.ys.activity.MainTabActivity;
import com.ys.activity.YsApplication;
import com.ys.common.Common;
import com.ys.dao.DatabaseManager;
import com.ys.util.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Shared test steps: the stub server, waiting for the app's background work, and the tab host's part. */
public final class TestSupport {

	private TestSupport() {
	}

	public static void startServer() {
		StubServer.ensureRunning();
	}

	/**
	 * The application as the host starts it for every test and the start example (robolectric.properties):
	 * a fresh install whose data folder is the phone's /data/data/com.elmerix, which the app hard-codes
	 * (DatabaseManager.DB_PATH) and where SQLiteOpenHelper opens its databases on a phone.
	 */
	public static class Host extends YsApplication {
		@Override
		public void onCreate() {
			try {
				// DB_PATH's parent folder is the phone-style data folder; both it and
				// Robolectric's own data folder are wiped so no database from an earlier test
				// survives.
				Path phone = new File(DatabaseManager.DB_PATH).getParentFile().toPath();
				for (Path p : new Path[] {phone, getDataDir().toPath()}) {
					if (Files.exists(p)) {
						try (Stream<Path> all = Files.walk(p)) {
							// Reverse path order puts every child before its parent folder, so
							// each folder is already empty when Files.delete reaches it.
							for (Path f : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
								Files.delete(f);
							}
						}
					}
				}
				Files.createDirectories(phone);
				// createSymbolicLink fails if the link path exists, which is why the data folder
				// was deleted above; afterwards getDataDir and DB_PATH reach the same files.
				Files.createSymbolicLink(getDataDir().toPath(), phone);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			// Runs only after the folders are in place, so whatever the app's onCreate writes
			// lands in the fresh folder.
			super.onCreate();
		}
	}

	/** Runs the main looper (and its delayed posts) until cond holds; fails after 15 s. */
	public static void waitUntil(BooleanSupplier cond) {
		// The deadline is on the wall clock, independent of the simulated clock that idleFor
		// advances.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			// Each turn advances Robolectric's clock by 100 ms and runs the posts due by then, so
			// delayed posts fire; the 20 ms real sleep gives background threads, such as HTTP
			// requests, time to post their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Runs whatever was queued as the condition became true, so callbacks posted in that last
		// turn have also run before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Does the TabHost's part under Robolectric: starts the current tab's activity inside main. */
	public static <T extends Activity> T currentTab(MainTabActivity main, Class<T> cls) {
		TabHost tabHost = main.getTabHost();
		Intent intent = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		// The parent is set before setup, so the tab activity already sees main as its parent
		// while it is created.
		shadowOf(controller.get()).setParent(main);
		return controller.setup().get();
	}

	/** The app's login as LoginActivity does it: trylogin_android, then the session and prefs "user". */
	public static void login() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The body must be JSON with sessionid, userid, loginid and username, or getString throws
		// JSONException and the test fails here.
		JSONObject o = new JSONObject(HttpUtil.queryStringForPost(HttpUtil.getBaseUrl(app)
				+ "yswl/login.do?action=trylogin_android&username=13800138000&pwd=123456"));
		HttpUtil.setJSESSIONID(o.getString("sessionid"));
		Common.editPre(app, "user", "userid", o.getString("userid"));
		Common.editPre(app, "user", "loginid", o.getString("loginid"));
		Common.editPre(app, "user", "username", o.getString("username"));
	}

	/** A fix from the platform's GPS, as the map stand-in hears it. */
	public static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The fix is stamped with the current time so it reads as fresh.
		l.setTime(System.currentTimeMillis());
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}
}
