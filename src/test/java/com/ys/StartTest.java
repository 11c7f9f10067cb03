/*
 * Checks the launch path: WelcomeActivity finishes and leaves an intent naming MainTabActivity.
 * Started with that intent, MainTabActivity's current tab is CopyOfTabHomeActivity, whose grid
 * adapter holds 12 items. The test then passes the home tab to MoreTabTest.back.
 */
package com.ys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.elmerix.R;
import com.ys.activity.CopyOfTabHomeActivity;
import com.ys.activity.MainTabActivity;
import com.ys.activity.WelcomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Test
	public void launcherReachesMainTabsWithTwelveHomeItems() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		TestSupport.waitUntil(() -> welcome.isFinishing());
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());

		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
		CopyOfTabHomeActivity home = TestSupport.currentTab(main, CopyOfTabHomeActivity.class);
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		assertEquals(12, grid.getAdapter().getCount());
		MoreTabTest.back(home);
	}
}
