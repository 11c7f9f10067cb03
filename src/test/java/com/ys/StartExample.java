/*
 * Launches WelcomeActivity, waits until it finishes, then starts MainTabActivity with the intent
 * it left behind and prints what each screen and the home tab show. print walks the decor view
 * tree depth first. It skips any view that is not visible, together with everything below it. It
 * prints non-empty TextView text, and for an AdapterView it prints the adapter's items instead of
 * its child views.
 */
package com.ys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ys.activity.CopyOfTabHomeActivity;
import com.ys.activity.MainTabActivity;
import com.ys.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: launches the launcher activity under Robolectric, does the host's part (the
 * tab embedding) and prints the screens it reaches. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		TestSupport.startServer();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		print("WelcomeActivity", welcome);
		TestSupport.waitUntil(welcome::isFinishing);
		// A toast line appears only when the welcome screen showed one.
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Intent next = shadowOf(welcome).getNextStartedActivity();
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
		print("MainTabActivity", main);
		print("home tab: CopyOfTabHomeActivity", TestSupport.currentTab(main, CopyOfTabHomeActivity.class));
	}

	private static void print(String title, Activity activity) {
		System.out.println("== " + title);
		print(activity.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) v).getAdapter();
			// The null check sits in the loop condition, so an AdapterView without an adapter
			// prints nothing; items print through their toString.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				System.out.println("  [" + i + "] " + adapter.getItem(i));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
