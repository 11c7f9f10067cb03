/*
 * Drives POIDetailActivity under Robolectric against the test server, which is started once for
 * the class. Each test opens the activity with an itemid extra and then asserts on the fields it
 * fills in. The open helper builds and sets up the activity, then hands waitUntil a check on the
 * title text, so the field assertions that follow run only after that title has shown. One test
 * logs in and follows the call confirmation and the route spinner to the result the activity hands
 * back. The other stays a guest and passes searchType "2".
 */
package com.ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.elmerix.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class POIDetailTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Before
	public void setUp() {
		MapSupport.setUp();
	}

	/**
	 * Returns only once the title view shows the expected text. Callers assert on the other fields
	 * straight away and rely on this wait having happened first.
	 */
	private static POIDetailActivity open(Intent intent, String title) {
		POIDetailActivity d = Robolectric.buildActivity(POIDetailActivity.class, intent).setup().get();
		TestSupport.waitUntil(() -> title.equals(MapSupport.text(d, R.id.et_title)));
		return d;
	}

	@Test
	public void showsPoiCallsAndHandsBackRouteChoice() throws Exception {
		TestSupport.login();
		POIDetailActivity d = open(new Intent().putExtra("itemid", 70008), "镇海炼化");
		assertEquals("13757444444", MapSupport.text(d, R.id.et_model));
		assertEquals("0574-86441234", MapSupport.text(d, R.id.et_standard));
		assertEquals("中国石化", MapSupport.text(d, R.id.et_brand));
		assertEquals("宁波镇海炼油厂。", MapSupport.text(d, R.id.et_description).trim());

		d.findViewById(R.id.imgBtn_call2).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要拨打电话吗？", shadowOf(confirm).getMessage().toString());
		// The dial intent is read only after the positive button is pressed and the main looper
		// has idled, so any work the button posted has run by then.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(d).getNextStartedActivity();
		assertEquals("tel:0574-86441234", call.getDataString());

		assertEquals(View.VISIBLE, d.findViewById(R.id.line_xccl).getVisibility());
		((Spinner) d.findViewById(R.id.xccl)).setSelection(2);
		// Setting the spinner does not show that the activity took the choice. Waiting on its own
		// xcclIndex field ties the result checked below to what the activity recorded.
		TestSupport.waitUntil(() -> d.xcclIndex == 2);
		d.findViewById(R.id.xslx).performClick();
		// Result code 1 carrying xcclIndex 2 is what the caller receives. isFinishing shows that
		// the route button both sets the result and closes the screen.
		assertEquals(1, shadowOf(d).getResultCode());
		assertEquals(2, shadowOf(d).getResultIntent().getIntExtra("xcclIndex", -1));
		assertTrue(d.isFinishing());
	}

	@Test
	public void fromListHidesRouteAndMasksNumbersForGuests() {
		// With searchType "2" the route row is gone. The guest sees only the first three and last
		// four digits of the mobile number.
		POIDetailActivity d = open(new Intent().putExtra("itemid", 70001).putExtra("searchType", "2"), "燕山石化炼油厂");
		assertEquals(View.GONE, d.findViewById(R.id.line_xccl).getVisibility());
		assertEquals("139****4444", MapSupport.text(d, R.id.et_model));
		// For a guest the call button shows a popup window on the application rather than a
		// dialog.
		d.findViewById(R.id.imgBtn_call).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}
}
