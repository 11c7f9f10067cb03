/*
 * Tests the More tab inside the main tab screen. It covers which screen each row starts, how the
 * map rows depend on a login, the share message, the version dialog, the update check with and
 * without a network, and the back key. moreTab builds a new tab host and keeps the More tab's
 * screen in more, which open and the tests use. back is also called from LoginTest.
 */
package com.ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import com.elmerix.R;
import com.ys.activity.MainTabActivity;
import com.ys.activity.TabMoreActivity;
import com.ys.common.Common;
import com.ys.company.CompanyListActivity;
import com.ys.sell.SellListActivity;
import com.ys.storage.StorageListActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

	private TabMoreActivity more;

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Test
	public void eachRowOpensItsScreenMapRowsOnlyAfterLogin() {
		moreTab();
		// Each of these rows starts its screen without a login.
		assertEquals(StorageListActivity.class.getName(), open(R.id.storage).getComponent().getClassName());
		assertEquals(SellListActivity.class.getName(), open(R.id.sell).getComponent().getClassName());
		assertEquals(CompanyListActivity.class.getName(), open(R.id.company).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), open(R.id.about).getComponent().getClassName());

		// Without a stored user id, the map rows start nothing and show the login toast.
		assertNull(open(R.id.lyc));
		assertEquals("对不起，登录后才能使用此功能！", ShadowToast.getTextOfLatestToast());
		assertNull(open(R.id.poisearch));
		// Storing a user id is enough for the map rows to start the map.
		Common.editPre(more, "user", "userid", "1001");
		Intent map = open(R.id.lyc);
		assertEquals(LocationOverlay.class.getName(), map.getComponent().getClassName());
		assertEquals("lyc", map.getStringExtra("type"));
		// Both rows start the map, and only the "type" extra tells them apart.
		assertEquals("", open(R.id.poisearch).getStringExtra("type"));

		Intent sms = open(R.id.tofriends);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The share row starts an SMS with no recipient and the app's message as the body.
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").startsWith("化工物流宝----随时随地为您找车、配货！"));

		more.findViewById(R.id.version).performClick();
		AlertDialog version = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本号", shadowOf(version).getTitle().toString());
		assertEquals("当前版本：V 1.0\r\n研发单位：示例科技公司", shadowOf(version).getMessage().toString());

		more.findViewById(R.id.check_update).performClick();
		// With the test server, the update check finds nothing newer.
		LoginTest.awaitToast("本地已经是最新版本");
	}

	@Test
	public void checkForUpdateWithoutNetworkOrWithANewerBuild() {
		moreTab();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The current network is kept so it can be put back, then removed so the check fails at
		// once.
		shadowOf(cm).setActiveNetworkInfo(null);
		more.findViewById(R.id.check_update).performClick();
		LoginTest.awaitToast("对不起，网络不可用");

		shadowOf(cm).setActiveNetworkInfo(network);
		ShadowToast.reset();
		// A newer build is offered only when the installed version is older.
		UpdateTest.installedVersionOlder();
		more.findViewById(R.id.check_update).performClick();
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("发现新版本，是否下载更新？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Because toasts were reset before the check, zero means the update dialog came without
		// any toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void backAsksBeforeClosing() {
		moreTab();
		back(more);
	}

	/**
	 * The back key as the tab host passes it: to the tab's screen, and what that leaves unhandled to
	 * the main tabs. The app stays while it asks.
	 */
	static void back(Activity tab) {
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			KeyEvent e = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			// The tab's screen gets each event first, and only what it leaves unhandled goes to
			// the tab host, as the host passes it.
			if (!tab.dispatchKeyEvent(e)) {
				tab.getParent().dispatchKeyEvent(e);
			}
		}
		assertEquals("您确定要退出化工物流宝吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The host stays open while the question is asked.
		assertFalse(tab.getParent().isFinishing());
	}

	private void moreTab() {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(R.id.radio_button2).performClick();
		more = TestSupport.currentTab(main, TabMoreActivity.class);
	}

	/** Taps a row and returns the screen it starts, or null. */
	private Intent open(int row) {
		more.findViewById(row).performClick();
		// Null when the row started nothing.
		return shadowOf(more).getNextStartedActivity();
	}
}
