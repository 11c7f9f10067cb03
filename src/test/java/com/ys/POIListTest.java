/*
 * Exercises POIListActivity, the searchable list of points, through its place and type pickers,
 * its paging footer and its row taps. open builds the activity with a type extra and keeps the
 * controller, so every pick can be followed by pause().resume(). That cycle lets the list read the
 * chosen value back. names reads the row titles through the adapter that XListView's header view
 * adapter wraps. search clicks the search button, then waits for exactly the expected names in
 * order. A GPS fix set through TestSupport.fix is what separates the nearby search that succeeds
 * from the one that is refused.
 */
package com.ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elmerix.R;
import com.ys.common.XListView;
import com.ys.poi.POIListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class POIListTest {

	/**
	 * Kept so tests can cycle the activity's lifecycle after each pick.
	 */
	private ActivityController<POIListActivity> controller;
	private POIListActivity list;
	private XListView rows;

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Before
	public void setUp() {
		MapSupport.setUp();
	}

	private void open(String type) {
		controller = Robolectric.buildActivity(POIListActivity.class, new Intent().putExtra("type", type)).setup();
		list = controller.get();
		rows = (XListView) list.findViewById(R.id.listview_poi);
	}

	/** The names the list rows show. */
	private List<String> names() {
		// getAdapter returns the HeaderViewListAdapter around the list's own adapter. Counting the
		// wrapped one leaves out the header and footer rows, so names().size() is the number of
		// results.
		ListAdapter a = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			// Each row is inflated fresh with a null convertView, so reading it does not depend on
			// which rows the list has laid out.
			out.add(((TextView) a.getView(i, null, rows).findViewById(R.id.PoiName)).getText().toString());
		}
		return out;
	}

	private void search(List<String> expected) {
		list.findViewById(R.id.btn_search).performClick();
		// Comparing the whole list makes content and order both count, and the wait covers a
		// server answer that arrives after the click.
		TestSupport.waitUntil(() -> names().equals(expected));
	}

	@Test
	public void searchesByPlaceAndTypeThenNearbyAndOpensDetail() {
		open("zg");
		// Type "zg" starts with a first page of 10 rows before any search.
		TestSupport.waitUntil(() -> names().size() == 10);

		list.findViewById(R.id.et_searchplace).performClick();
		MapSupport.pickProvince(list, "江苏省");
		controller.pause().resume();
		list.findViewById(R.id.et_searchtype).performClick();
		MapSupport.pickType(list, "炼油厂");
		controller.pause().resume();
		search(Arrays.asList("扬子石化炼油厂"));

		TestSupport.fix(39.92, 116.41);
		list.findViewById(R.id.et_searchplace).performClick();
		MapSupport.pickNearby(list, "50");
		controller.pause().resume();
		assertEquals("附近搜索", MapSupport.text(list, R.id.et_searchplace));
		list.findViewById(R.id.et_searchtype).performClick();
		MapSupport.pickType(list, "蒸罐");
		controller.pause().resume();
		search(Arrays.asList("东城区洗罐站", "海淀区蒸罐站"));

		// Position 2 is the second result, because position 0 of the XListView is the header. The
		// detail intent carries that row's itemid and searchType "2" for a nearby search.
		rows.performItemClick(null, 2, 2);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(POIDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(70005, detail.getIntExtra("itemid", 0));
		assertEquals("2", detail.getStringExtra("searchType"));
	}

	@Test
	public void pagesUntilAllLoadedAndRefusesIncompleteSearches() {
		open("zg");
		TestSupport.waitUntil(() -> names().size() == 10);
		ListAdapter a = rows.getAdapter();
		// This is the header-wrapped adapter, so its last view is the footer. The first click
		// loads one more row, 10 to 11; the second click yields only the no-more-data toast.
		a.getView(a.getCount() - 1, null, rows).performClick();
		TestSupport.waitUntil(() -> names().size() == 11);
		a.getView(a.getCount() - 1, null, rows).performClick();
		TestSupport.waitUntil(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()));

		// Right after open no place has been picked, so search is refused with a toast. Nearby
		// without a fix is refused next, and that clears the results to 0 rows.
		list.findViewById(R.id.btn_search).performClick();
		assertEquals("请选择地区", ShadowToast.getTextOfLatestToast());
		list.findViewById(R.id.et_searchplace).performClick();
		MapSupport.pickNearby(list, "50");
		controller.pause().resume();
		list.findViewById(R.id.btn_search).performClick();
		assertEquals("无法获取您的位置，请检查GPS和网络", ShadowToast.getTextOfLatestToast());
		assertEquals(0, names().size());
		// the rows went with the results: a tap where the first stood opens nothing
		int y = rows.getChildAt(1).getTop() + 5;
		long t = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(list).getNextStartedActivity());

		// Type "lyc" presets the type field and loads 6 rows. For a guest the row call button
		// shows a popup, and btn_right restarts the list with the same type and finishes this one.
		open("lyc");
		assertEquals("炼油厂", MapSupport.text(list, R.id.et_searchtype));
		TestSupport.waitUntil(() -> names().size() == 6);
		ListAdapter shown = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
		shown.getView(0, null, rows).findViewById(R.id.imgBtn_call).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		list.findViewById(R.id.btn_right).performClick();
		assertEquals("lyc", shadowOf(list).getNextStartedActivity().getStringExtra("type"));
		assertTrue(list.isFinishing());
	}
}
