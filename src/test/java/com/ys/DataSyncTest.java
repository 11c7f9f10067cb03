/*
 * Tests the start-up data sync that WelcomeActivity runs. It compares the local versions of the
 * code tables and region files with the server's, loads newer code tables into the database and
 * newer region XML files into DatabaseManager.DB_PATH, and records both versions under the "area"
 * and "code" preferences. Tests change the server's answers through StubServer.setting, which
 * returns the previous value, and always restore it in finally because the server is shared by the
 * class. start waits for the welcome screen to finish, table turns query rows into an id-to-name
 * map, and assertAreaFiles compares the region files byte for byte.
 */
package com.ys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ys.activity.WelcomeActivity;
import com.ys.common.Common;
import com.ys.dao.DBAdapter;
import com.ys.dao.DatabaseManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Job 1, its data part: the bundled code tables and region files, synced at start. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {

	/**
	 * Base names of the three region files; on the device each one is stored as name.xml under
	 * DB_PATH.
	 */
	static final String[] AREA = {"provinces", "cities", "districts"};

	Application app;

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Before
	public void freshInstall() {
		app = RuntimeEnvironment.getApplication();
	}

	static void start() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// A start is over once WelcomeActivity finishes, and it must not have shown the
		// server-unreachable toast.
		TestSupport.waitUntil(() -> welcome.isFinishing());
		assertFalse(ShadowToast.showedToast("无法访问服务器"));
	}

	static Map<String, String> table(List<HashMap<String, String>> rows) {
		// A TreeMap compares by content whatever the row order, and put returning a previous value
		// makes a duplicate id fail the assertion.
		Map<String, String> out = new TreeMap<>();
		for (HashMap<String, String> r : rows) {
			assertNull(out.put(r.get("id"), r.get("name")));
		}
		return out;
	}

	static void assertAreaFiles(String from, String suffix) throws IOException {
		for (String f : AREA) {
			// For example "stubs/server/apkUpdate/" + "cities" + ".xml" is compared with
			// DB_PATH/cities.xml; the bundled raw resources take an empty suffix.
			assertArrayEquals(f, Files.readAllBytes(Paths.get(from + f + suffix)),
					Files.readAllBytes(Paths.get(DatabaseManager.DB_PATH, f + ".xml")));
		}
	}

	@Test
	public void startTakesTheNewerServerCodeTablesAndRegionFiles() throws IOException {
		start();
		Map<String, String> truck = table(DBAdapter.getTruckType(app));
		// The newer server tables hold 7 truck types, including id 207, where the local tables
		// hold 6.
		assertEquals(7, truck.size());
		assertEquals("冷藏车", truck.get("207"));
		Map<String, String> cl = table(DBAdapter.getClType(app));
		assertEquals(5, cl.size());
		assertEquals("二手罐车", cl.get("705"));
		assertEquals("化肥", table(DBAdapter.getGoodsType(app)).get("107"));
		assertEquals("纯苯", table(DBAdapter.getHqType(app)).get("907"));
		assertEquals("配货站", table(DBAdapter.getQyType(app)).get("1006"));
		assertEquals(4, table(DBAdapter.getYsType(app)).size());
		assertAreaFiles("stubs/server/apkUpdate/", ".xml");
		assertEquals("2", Common.getStringFromPre(app, "area", "version"));
		assertEquals("2", Common.getStringFromPre(app, "code", "version"));

		// the next start finds both versions current and keeps the tables
		start();
		assertEquals(truck, table(DBAdapter.getTruckType(app)));
		assertEquals(cl, table(DBAdapter.getClType(app)));
	}

	@Test
	public void startKeepsLocalDataWhenTheServerIsNotNewer() throws IOException {
		// With the server reporting version "1" for both, the local tables and the bundled raw
		// region files stay as they are.
		String code = StubServer.setting("codeVersion", "1");
		String area = StubServer.setting("areaVersion", "1");
		try {
			start();
		} finally {
			StubServer.setting("codeVersion", code);
			StubServer.setting("areaVersion", area);
		}
		Map<String, String> truck = table(DBAdapter.getTruckType(app));
		assertEquals(6, truck.size());
		assertNull(truck.get("207"));
		assertEquals("二手车", table(DBAdapter.getClType(app)).get("705"));
		assertAreaFiles("src/main/res/raw/", "");
	}

	@Test
	public void startInstallsTheDatabaseIntoADatabasesFolderAlreadyThere() {
		// e.g. left by an earlier start that stopped before its copy
		assertTrue(new File(DatabaseManager.DB_PATH).mkdirs());
		start();
		// Reading the user-type table shows the database file was still copied into the existing
		// folder.
		assertEquals("配货站", table(DBAdapter.getUserType(app, 0)).get("9"));
	}

	@Test
	public void startsTheServerRefusesGoOfflineAndAFailedRegionFileIsFetchedLater() throws IOException {
		// The regex makes the server refuse every path under yswl/, so both starts show the
		// unreachable toast; reset clears it so the next loop checks only its own toast.
		String refused = StubServer.setting("refused", "yswl/.*");
		try {
			for (int i = 0; i < 2; i++) {
				WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
				TestSupport.waitUntil(() -> welcome.isFinishing());
				assertTrue(ShadowToast.showedToast("无法访问服务器"));
				ShadowToast.reset();
			}
			// Now only cities.xml is refused: the code tables still update, as id 207 shows, but
			// the area version stays "1" because one region file did not arrive.
			StubServer.setting("refused", "apkUpdate/cities\\.xml");
			start();
			assertEquals("冷藏车", table(DBAdapter.getTruckType(app)).get("207"));
			assertEquals("1", Common.getStringFromPre(app, "area", "version"));
		} finally {
			StubServer.setting("refused", refused);
		}
		// With no paths refused, this start fetches the missing region files and records area
		// version "2".
		start();
		assertAreaFiles("stubs/server/apkUpdate/", ".xml");
		assertEquals("2", Common.getStringFromPre(app, "area", "version"));
	}
}
