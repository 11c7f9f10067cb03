/*
 * Shared steps for the map and track tests. They find and build the screen an activity started,
 * click a picker grid entry by name, walk the place, nearby and type pickers, and check a vehicle
 * in through TrackService. started consumes the last started intent, so each picker must be built
 * right after the click that opened it. checkIn plays the host's part for the service, since
 * Robolectric only records a started service and runs none of it.
 */
package com.ys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elmerix.R;
import com.ys.common.Common;
import com.ys.common.CommonTypeActivity;
import com.ys.common.LocationActivity;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Steps the map and track tests share: the app's login, a GPS fix, the pickers a screen opens, a check-in. */
final class MapSupport {

	private MapSupport() {
	}

	/** Before each test: the region files that the start installs. */
	static void setUp() {
		Common.initArea(RuntimeEnvironment.getApplication());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Builds the activity that from started last, after checking its class. */
	static <T extends Activity> T started(Activity from, Class<T> cls) {
		// Taking the next started intent removes it, so two calls in a row see two different
		// starts.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static void pick(GridView grid, String name) {
		for (int i = 0; i < grid.getCount(); i++) {
			// Grid items are maps whose "name" entry is the shown text; the first match is clicked
			// by position, with no view.
			if (name.equals(((Map<?, ?>) grid.getItemAtPosition(i)).get("name"))) {
				grid.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The place picker that from opened: a province, then its 确定 button. */
	static void pickProvince(Activity from, String province) {
		LocationActivity loc = started(from, LocationActivity.class);
		pick((GridView) loc.findViewById(R.id.gridview_location), province);
		// The confirm button accepts the province without going down to a city.
		loc.findViewById(R.id.btn_right).performClick();
	}

	/** The place picker's 附近搜索 row, then the range in DistanceActivity. */
	static void pickNearby(Activity from, String km) {
		LocationActivity loc = started(from, LocationActivity.class);
		pick((GridView) loc.findViewById(R.id.gridview_location), "附近搜索");
		// The nearby row starts the distance screen from the picker, not from the first screen.
		DistanceActivity d = started(loc, DistanceActivity.class);
		((EditText) d.findViewById(R.id.et_distance)).setText(km);
		d.findViewById(R.id.btn_ok).performClick();
	}

	static void pickType(Activity from, String name) {
		CommonTypeActivity t = started(from, CommonTypeActivity.class);
		pick((GridView) t.findViewById(R.id.gridview_common), name);
	}

	/**
	 * Checks plate in at a fix through SetTrackActivity's switch; does the host's part for
	 * TrackService (create; an address for its geocoder, then the fix; destroy once it has
	 * stopped itself).
	 */
	static void checkIn(SetTrackActivity set, String plate, double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		((EditText) set.findViewById(R.id.et_licensenumber)).setText(plate);
		// Resetting toasts means only the check-in's own toast can end the wait.
		ShadowToast.reset();
		set.findViewById(R.id.btn_switch).performClick();
		ServiceController<TrackService> service = Robolectric.buildService(TrackService.class,
				shadowOf(app).getNextStartedService()).create();
		Address a = new Address(Locale.CHINA);
		a.setAdminArea("江苏省");
		a.setLocality("南京市");
		ShadowGeocoder geocoder = Shadow.extract(
				ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "mMKSearch"), "geocoder"));
		geocoder.setFromLocation(Collections.singletonList(a));
		TestSupport.fix(lat, lng);
		TestSupport.waitUntil(() -> "恭喜您，车辆签到成功".equals(ShadowToast.getTextOfLatestToast()));
		// The service must have stopped itself before it is destroyed here.
		assertEquals(TrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
	}
}
