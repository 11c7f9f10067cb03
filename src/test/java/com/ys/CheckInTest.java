/*
 * Robolectric tests for vehicle check-in through SetTrackActivity and TrackService, run against
 * the shared test server. track asks the server's searchTrack action for a plate's points dated
 * today. assertPoint expects two entries and compares the second with the expected coordinates.
 * One test checks in two plates and verifies each point and the stored preferences. The other
 * covers refusals for a short plate and for a guest, then switching the service on and off twice.
 */
package com.ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;

import com.elmerix.R;
import com.ys.common.Common;
import com.ys.util.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Before
	public void setUp() {
		// MapSupport.setUp runs before each test, since both use SetTrackActivity.
		MapSupport.setUp();
	}

	/** The server's answer to a playback query for plate, today. */
	private static JSONArray track(String plate) throws Exception {
		// Today is used for both ends of the date range.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		WeakHashMap<String, String> p = new WeakHashMap<String, String>();
		p.put("url", HttpUtil.getBaseUrl(RuntimeEnvironment.getApplication()) + "yswl/track.do?action=searchTrack");
		p.put("licenseNumser", plate);
		p.put("dateFrom", today);
		p.put("dateTo", today);
		return new JSONArray(HttpUtil.queryStringForPost(p));
	}

	private static void assertPoint(String plate, double lat, double lng) throws Exception {
		JSONArray a = track(plate);
		// Exactly two entries are expected and only the second is checked.
		assertEquals(2, a.length());
		JSONObject p = a.getJSONObject(1);
		// A 1e-9 tolerance compares the doubles after their trip through JSON.
		assertEquals(lat, p.getDouble("latitude"), 1e-9);
		assertEquals(lng, p.getDouble("longitude"), 1e-9);
	}

	@Test
	public void checksInTwoPlatesEachAtItsFix() throws Exception {
		TestSupport.login();
		SetTrackActivity set = Robolectric.buildActivity(SetTrackActivity.class).setup().get();
		MapSupport.checkIn(set, "苏A10001", 32.06, 118.80);
		MapSupport.checkIn(set, "苏A10002", 31.95, 118.84);
		assertPoint("苏A10001", 32.06, 118.80);
		assertPoint("苏A10002", 31.95, 118.84);
		// The preferences keep the last plate checked in, and IsOpen is 0 afterwards.
		assertEquals("苏A10002", Common.getStringFromPre(set, "track", "LicenseNumber"));
		assertEquals("0", Common.getStringFromPre(set, "track", "IsOpen"));
	}

	@Test
	public void refusesShortPlateAndGuestAndSwitchStopsCheckIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SetTrackActivity set = Robolectric.buildActivity(SetTrackActivity.class).setup().get();
		EditText plate = (EditText) set.findViewById(R.id.et_licensenumber);
		// A six-character plate is refused; the seven-character one below passes the plate check.
		plate.setText("苏A1234");
		set.findViewById(R.id.btn_switch).performClick();
		assertEquals("请输入正确的车牌号", ShadowToast.getTextOfLatestToast());
		plate.setText("苏A12345");
		set.findViewById(R.id.btn_switch).performClick();
		assertEquals("对不起，您未登录", ShadowToast.getTextOfLatestToast());
		// A guest's switch must not start the service.
		assertNull(shadowOf(app).getNextStartedService());

		TestSupport.login();
		set.findViewById(R.id.btn_switch).performClick();
		// The service is created from the recorded intent, since Robolectric does not run it by
		// itself.
		ServiceController<TrackService> service = Robolectric.buildService(TrackService.class,
				shadowOf(app).getNextStartedService()).create();
		// Waits until the service's scpl field reads 3 before switching off.
		TestSupport.waitUntil(() -> (Long) ReflectionHelpers.getField(service.get(), "scpl") == 3L);
		set.findViewById(R.id.btn_switch).performClick();
		assertEquals("车辆签到功能已关闭", ShadowToast.getTextOfLatestToast());
		// Switching off stops TrackService and stores IsOpen as 0.
		assertEquals(TrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("0", Common.getStringFromPre(set, "track", "IsOpen"));
		service.destroy();

		// switched off again before the upload frequency arrives
		set.findViewById(R.id.btn_switch).performClick();
		ServiceController<TrackService> quick = Robolectric.buildService(TrackService.class,
				shadowOf(app).getNextStartedService()).create();
		// Here the switch goes off and the service is destroyed before the wait; scpl must still
		// reach 3 and the closed toast must still show.
		set.findViewById(R.id.btn_switch).performClick();
		quick.destroy();
		TestSupport.waitUntil(() -> (Long) ReflectionHelpers.getField(quick.get(), "scpl") == 3L);
		assertEquals("车辆签到功能已关闭", ShadowToast.getTextOfLatestToast());
	}
}
