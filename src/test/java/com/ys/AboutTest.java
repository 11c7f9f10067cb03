/*
 * Robolectric test that reaches the about screen the way a user does: main tabs, then the more
 * tab, then the about entry. It checks the title and version text. It checks that each call icon
 * asks for confirmation and, once confirmed, starts a call intent with its number, and that
 * declining starts nothing. It also checks that back finishes the screen.
 */
package com.ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.elmerix.R;
import com.ys.activity.MainTabActivity;
import com.ys.activity.TabMoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void showsVersionAndEachCallIconDialsItsNumberAfterConfirm() {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(R.id.radio_button2).performClick();
		// TestSupport.currentTab fetches the activity running inside the tab just selected.
		TabMoreActivity more = TestSupport.currentTab(main, TabMoreActivity.class);
		more.findViewById(R.id.about).performClick();
		// The about screen is built from the intent the more tab tried to start, since Robolectric
		// records that intent instead of launching it.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(more).getNextStartedActivity()).setup().get();
		assertEquals("关  于", LoginTest.text(about, R.id.tv_title));
		assertEquals("化工物流宝Android客户端 1.0", LoginTest.text(about, R.id.show_version));

		assertEquals("tel:4000000001", dial(about, R.id.imgBtn_call1, AlertDialog.BUTTON_POSITIVE).getDataString());
		Intent call = dial(about, R.id.imgBtn_call3, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01000000003", call.getDataString());
		// The negative button must start nothing, so dial returns null.
		assertNull(dial(about, R.id.imgBtn_call2, AlertDialog.BUTTON_NEGATIVE));

		about.findViewById(R.id.btn_back).performClick();
		assertTrue(about.isFinishing());
	}

	/** Taps a call icon, answers the confirm dialog and returns the call it started, or null. */
	private static Intent dial(AboutActivity about, int icon, int button) {
		about.findViewById(icon).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要拨打电话吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(button).performClick();
		// Runs pending main-thread work so the button's handler has started its activity before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity also consumes the intent, so each dial call sees only its own.
		return shadowOf(about).getNextStartedActivity();
	}
}
