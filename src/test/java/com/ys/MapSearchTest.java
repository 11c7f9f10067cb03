/*
 * Tests the map search screen, LocationOverlay, opened from two home grid items. It covers
 * choosing a place and a type, searching, showing found places as markers, a trail from GPS fixes
 * and a route to a tapped place. The map view and its popup are static fields of LocationOverlay,
 * so the tests reach them through the class, and overlay finds a layer on the map by its class.
 * Answers from the test server arrive later, so search waits for the toast that reports the result
 * count.
 */
package com.ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.RouteOverlay;
import com.elmerix.R;
import com.ys.activity.CopyOfTabHomeActivity;
import com.ys.common.LocationActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {

	private ActivityController<LocationOverlay> controller;
	private LocationOverlay map;

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Before
	public void setUp() {
		// Installs the region files before each test.
		MapSupport.setUp();
	}

	/** Logs in and opens the map from the home grid's item at position. */
	private void open(int position) throws Exception {
		CopyOfTabHomeActivity home = Robolectric.buildActivity(CopyOfTabHomeActivity.class).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		grid.performItemClick(null, position, position);
		assertEquals("对不起，登录后才能使用此功能！", ShadowToast.getTextOfLatestToast());
		// Without a login, the item only shows a toast and starts nothing.
		assertNull(shadowOf(home).getNextStartedActivity());
		TestSupport.login();
		grid.performItemClick(null, position, position);
		// The second click, after logging in, starts the map; the map is built from that intent,
		// so the item's extras reach it.
		controller = Robolectric.buildActivity(LocationOverlay.class, shadowOf(home).getNextStartedActivity()).setup();
		map = controller.get();
	}

	private static <T> T overlay(Class<T> cls) {
		for (Overlay o : LocationOverlay.mMapView.getOverlays()) {
			if (cls.isInstance(o)) {
				return cls.cast(o);
			}
		}
		// Null means no layer of that class is on the map.
		return null;
	}

	private void search(String toast) {
		map.findViewById(R.id.btn_search).performClick();
		TestSupport.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void tap(MapView mv, GeoPoint at) {
		Point p = mv.getProjection().toPixels(at, null);
		long t = SystemClock.uptimeMillis();
		// The point is turned into screen pixels and touched 10 pixels above it; down and up share
		// one time, which makes a plain tap.
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 10, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 10, 0));
	}

	@Test
	public void marksFoundPoisAndDrawsTrailAndRouteToTappedOne() throws Exception {
		open(3);
		// Item 3 opens with its type already filled in.
		assertEquals("蒸罐", MapSupport.text(map, R.id.et_searchtype));
		map.findViewById(R.id.et_searchplace).performClick();
		MapSupport.pickProvince(map, "江苏省");
		controller.pause().resume();
		TestSupport.fix(32.06, 118.80);
		TestSupport.fix(32.00, 118.81);
		// Two fixes give the trail two points, and the wait ends once both are drawn.
		TestSupport.waitUntil(() -> overlay(RunLineOverlay.class) != null && overlay(RunLineOverlay.class).getmList().size() == 2);

		// The count toast reports 3 rows while 2 markers are drawn.
		search("共查询到3条数据");
		assertEquals(2, overlay(OverItemT.class).size());
		// GeoPoint takes millionths of a degree, so this is 31.94, 118.82, the point tapped in
		// both tests.
		tap(LocationOverlay.mMapView, new GeoPoint(31940000, 118820000));
		assertEquals(View.VISIBLE, LocationOverlay.mPopView.getVisibility());
		assertEquals("江宁开发区蒸罐站", ((TextView) LocationOverlay.mPopView.findViewById(R.id.PoiName)).getText().toString());
		LocationOverlay.mPopView.performClick();
		ShadowActivity.IntentForResult forDetail = shadowOf(map).getNextStartedActivityForResult();
		// The detail screen is started for a result, with the tapped place's id as the "itemid"
		// extra.
		assertEquals(70016, forDetail.intent.getIntExtra("itemid", 0));

		POIDetailActivity detail = Robolectric.buildActivity(POIDetailActivity.class, forDetail.intent).setup().get();
		TestSupport.waitUntil(() -> "江宁开发区蒸罐站".equals(MapSupport.text(detail, R.id.et_title)));
		((Spinner) detail.findViewById(R.id.xccl)).setSelection(1);
		// The spinner's choice reaches the screen's field through its listener, so the test waits
		// for it.
		TestSupport.waitUntil(() -> detail.xcclIndex == 1);
		detail.findViewById(R.id.xslx).performClick();
		// The detail screen's result is handed to the map as a return would hand it, and the route
		// layer then appears.
		shadowOf(map).receiveResult(forDetail.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		TestSupport.waitUntil(() -> overlay(RouteOverlay.class) != null);

		// a district picked for the place narrows the search to it
		map.findViewById(R.id.et_searchplace).performClick();
		LocationActivity loc = MapSupport.started(map, LocationActivity.class);
		// The same name is picked at the province level and at the city level, then a district,
		// which closes the picker.
		for (String place : new String[] {"北京市", "北京市", "朝阳区"}) {
			MapSupport.pick((GridView) loc.findViewById(R.id.gridview_location), place);
		}
		assertTrue(loc.isFinishing());
		map.findViewById(R.id.et_searchtype).performClick();
		MapSupport.pickType(map, "加油站");
		controller.pause().resume();
		assertEquals("北京市朝阳区", MapSupport.text(map, R.id.et_searchplace));
		search("共查询到1条数据");
		assertEquals(1, overlay(OverItemT.class).size());
		// The new search removes the route but keeps the trail's two points.
		assertNull(overlay(RouteOverlay.class));
		assertEquals(2, overlay(RunLineOverlay.class).getmList().size());
	}

	@Test
	public void refusesSearchWithoutPlaceOrTypeAndRouteWithoutFix() throws Exception {
		// Item 10 opens with no type, so both refusals can be seen.
		open(10);
		map.findViewById(R.id.btn_search).performClick();
		assertEquals("请选择地区", ShadowToast.getTextOfLatestToast());
		map.findViewById(R.id.et_searchplace).performClick();
		MapSupport.pickProvince(map, "江苏省");
		controller.pause().resume();
		map.findViewById(R.id.btn_search).performClick();
		assertEquals("请选择类型", ShadowToast.getTextOfLatestToast());
		// A detail result given with request 0 and code 1 while no fix is known ends in the
		// position toast and draws no markers.
		shadowOf(map).callOnActivityResult(0, 1, new Intent().putExtra("xcclIndex", 0));
		assertEquals("对不起，无法获取您的当前位置！", ShadowToast.getTextOfLatestToast());
		assertNull(overlay(OverItemT.class));

		// a search that cannot be sent drops the earlier results' markers too
		map.findViewById(R.id.et_searchtype).performClick();
		MapSupport.pickType(map, "蒸罐");
		controller.pause().resume();
		search("共查询到3条数据");
		map.findViewById(R.id.et_searchplace).performClick();
		MapSupport.pickNearby(map, "50");
		controller.pause().resume();
		// The nearby search needs a position, and no fix has given one.
		search("无法获取您的位置，请检查GPS和网络");
		tap(LocationOverlay.mMapView, new GeoPoint(31940000, 118820000));
		// The marker layer stays on the map but is emptied, so the tap where a marker was finds
		// none.
		assertEquals(0, overlay(OverItemT.class).size());
	}
}
