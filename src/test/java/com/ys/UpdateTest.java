/*
 * Tests the update check made by WelcomeActivity. When the server offers a newer version, a
 * download either ends in an install intent for the saved APK, or, if it is put off or fails,
 * gives way to MainTabActivity. An unparsable version or no server also leads on to the main tabs.
 * Server settings changed by a test are restored in finally blocks, because the stub server is
 * shared across tests.
 */
package com.ys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ProgressBar;

import com.elmerix.R;
import com.ys.activity.MainTabActivity;
import com.ys.activity.WelcomeActivity;
import com.ys.util.GlobalResource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Test
	public void newerVersionOnTheServerIsDownloadedAndInstalled() throws Exception {
		// Version code 0 makes any published version newer, so the update notice appears.
		installedVersionOlder();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AlertDialog notice = awaitDialog("发现新版本，是否下载更新？");
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting replaces the notice with the download dialog, so the wait is for the latest
		// alert to change.
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != notice);
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		ProgressBar bar = (ProgressBar) download.findViewById(R.id.progress);

		// The install intent is started only when the download completes.
		TestSupport.waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		Intent install = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("yswl.apk", apk.getName());
		// The saved APK must match the server's file byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/apkUpdate/yswl.apk")), Files.readAllBytes(apk.toPath()));
		assertEquals(100, bar.getProgress());
		assertEquals("已下载 100%", shadowOf(download).getMessage().toString());
		// After install the download dialog is closed but the welcome screen stays open, unlike
		// the put-off and failure paths.
		assertFalse(download.isShowing());
		assertFalse(welcome.isFinishing());
	}

	@Test
	public void updatePutOffGoesOnToTheMainTabs() {
		installedVersionOlder();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		awaitDialog("发现新版本，是否下载更新？").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.waitUntil(welcome::isFinishing);
		assertMainTabsNext(welcome);
	}

	@Test
	public void failedDownloadGoesOnToTheMainTabs() {
		installedVersionOlder();
		// setting returns the value it replaces, so the missing-file name can be undone below.
		String apk = StubServer.setting("apkName", "yswl-missing.apk");
		try {
			WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			awaitDialog("发现新版本，是否下载更新？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestSupport.waitUntil(welcome::isFinishing);
			assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertMainTabsNext(welcome);
		} finally {
			StubServer.setting("apkName", apk);
		}
	}

	@Test
	public void unparsableVersionOrNoServerStillReachTheMainTabs() throws Exception {
		// Version "2.0" cannot be parsed, so the check gives up with a toast and carries on to the
		// main tabs.
		String published = StubServer.setting("apkVersion", "2.0");
		try {
			WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			TestSupport.waitUntil(welcome::isFinishing);
			assertTrue(ShadowToast.showedToast("无法获取最新版本信息"));
			assertMainTabsNext(welcome);
		} finally {
			StubServer.setting("apkVersion", published);
		}

		LoginTest.withoutServer(() -> {
			WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			TestSupport.waitUntil(welcome::isFinishing);
			assertEquals("无法访问服务器", ShadowToast.getTextOfLatestToast());
			// With no server reachable the run mode ends up "2".
			assertEquals("2", GlobalResource.getRunMode());
		});
	}

	/** Makes the installed build older than the one the server offers. */
	static void installedVersionOlder() {
		// The shadow package manager's mutable package info lets the installed version code be
		// lowered in place.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 0;
	}

	private static void assertMainTabsNext(WelcomeActivity welcome) {
		assertEquals(MainTabActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	private static AlertDialog awaitDialog(String message) {
		// The wait holds until the latest alert shows exactly this message, which skips any
		// earlier dialog.
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
