/*
 * Tests the goods list: opening it from the home grid, paging by pull-down and footer, filtering
 * by pickers, keyword and distance around a location fix, and calling as a visitor or a member.
 * Its static helpers are shared by the other goods and truck tests. noPicks clears the static
 * picker and location state before each test, because the screens read those statics. Screens
 * answer on background work, so helpers wait for rows, toasts or login before reading.
 */
package com.ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmerix.R;
import com.ys.activity.CopyOfTabHomeActivity;
import com.ys.activity.LoginActivity;
import com.ys.activity.MainTabActivity;
import com.ys.common.Common;
import com.ys.goods.AddGoodsActivity;
import com.ys.goods.GoodsDetailActivity;
import com.ys.goods.GoodsListActivity;
import com.ys.model.CommonTypeModel;
import com.ys.model.LocationInfo;
import com.ys.model.LocationModel;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Goods list; its static helpers serve the other goods and truck tests too. */
@RunWith(RobolectricTestRunner.class)
public class GoodsListTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Before
	public void noPicks() {
		LocationModel.clear();
		CommonTypeModel.clear();
		// A latitude and longitude of 0 count as no fix: a distance search without a fix is
		// dropped with a toast, as the member test shows.
		LocationInfo.Latitude = LocationInfo.Longitude = 0;
	}

	/** Logs in through the app's own login tab. */
	static void login() {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(R.id.radio_button1).performClick();
		LoginActivity login = TestSupport.currentTab(main, LoginActivity.class);
		type(login, R.id.userEdit, "13800138000");
		type(login, R.id.pwdEdit, "123456");
		login.findViewById(R.id.loginButton).performClick();
		// The login answer arrives in the background, so the wait lasts until Common.isLogin sees
		// the stored login.
		TestSupport.waitUntil(() -> Common.isLogin(login));
	}

	/** A fix from the platform's GPS, as the map stand-in hears it. */
	static void fix(double lat, double lng) {
		TestSupport.fix(lat, lng);
		// Returns only when the app's own LocationInfo holds the new latitude, so the next search
		// uses this fix.
		TestSupport.waitUntil(() -> LocationInfo.Latitude == lat);
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks a view and returns the toast it shows, waiting for one from background work. */
	static String toast(Activity a, int id) {
		// Without the reset, an older toast would end the wait at once and be returned.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Clicks a picker field, checks the picker's type, and resumes with the choice that picker leaves. */
	static void pick(ActivityController<? extends Activity> c, int field, String type, Runnable choice) {
		c.get().findViewById(field).performClick();
		// The picker activity is never run; the lambda writes the statics it would leave, and
		// pause plus resume lets the screen read them again.
		assertEquals(type, shadowOf(c.get()).getNextStartedActivity().getStringExtra("type"));
		choice.run();
		c.pause().resume();
	}

	/** The list of a list screen once its first answer is shown. */
	static ListView list(Activity a, int id) {
		ListView list = (ListView) a.findViewById(id);
		TestSupport.waitUntil(() -> rows(list) > 0);
		return list;
	}

	/** Data rows: the XListView has one header and one footer. */
	static int rows(ListView list) {
		// For example an adapter count of 12 means 10 data rows.
		return list.getAdapter().getCount() - 2;
	}

	static List<String> column(ListView list, int id) {
		List<String> out = new ArrayList<>();
		// Positions 1 to rows skip the header at 0 and stop before the footer.
		for (int i = 1; i <= rows(list); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return out;
	}

	static void search(Activity a, ListView list, int rows) {
		a.findViewById(R.id.btn_search).performClick();
		// Waits for the exact count, so a search that settles on a different number times out
		// rather than passing.
		TestSupport.waitUntil(() -> rows(list) == rows);
	}

	static View footer(ListView list) {
		// The footer sits right after the last data row, at position rows + 1.
		return list.getAdapter().getView(rows(list) + 1, null, list);
	}

	/** Confirms Common.Call's dialog; the dialling intent it starts. */
	static Intent dial(Activity a) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the dialog's click work start the call before the intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void homeGridOpensListThatPagesAndFilters() throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		CopyOfTabHomeActivity home = TestSupport.currentTab(main, CopyOfTabHomeActivity.class);
		((GridView) home.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		Intent open = shadowOf(home).getNextStartedActivity();
		ActivityController<GoodsListActivity> first = Robolectric.buildActivity(GoodsListActivity.class, open).setup();
		ListView firstList = list(first.get(), R.id.listview_goods);
		assertEquals(10, rows(firstList));
		long t = 0;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// Arguments are evaluated left to right, so t is read as the event time before t +=
			// 200 gives y: down at time 0 and y 200, move at 200 and 400, up at 400 and 600, a
			// downward drag.
			firstList.dispatchTouchEvent(MotionEvent.obtain(0, t, action, 10, t += 200, 0));
		}
		TestSupport.waitUntil(() -> rows(firstList) > 10);
		List<String> titles = column(firstList, R.id.tv_goods_title);
		assertEquals("氯化钾", titles.get(titles.size() - 1));
		// The footer load finds no further page: the no-more-data toast shows and the titles stay
		// the same.
		footer(firstList).performClick();
		TestSupport.waitUntil(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(titles, column(firstList, R.id.tv_goods_title));
		first.pause().stop().destroy();

		// opened again, it pages from its own first page
		ActivityController<GoodsListActivity> c = Robolectric.buildActivity(GoodsListActivity.class, open).setup();
		GoodsListActivity a = c.get();
		ListView list = list(a, R.id.listview_goods);
		footer(list).performClick();
		TestSupport.waitUntil(() -> rows(list) > 10);
		// A footer click on the new screen gives the same full title list, so paging starts from
		// its own first page.
		assertEquals(titles, column(list, R.id.tv_goods_title));

		pick(c, R.id.et_goodstype, "goods", () -> {
			CommonTypeModel.GoodsTypeName = "液体化工";
			CommonTypeModel.GoodsTypeId = "101";
		});
		pick(c, R.id.et_startplace, "start", () -> {
			LocationModel.ProvinceName_Start = "江苏省";
			LocationModel.ProvinceId_Start = "320000";
		});
		assertEquals("江苏省", text(a, R.id.et_startplace));
		search(a, list, 3);
		assertEquals(Arrays.asList("甲醇", "硫酸(98%)", "苯乙烯"), column(list, R.id.tv_goods_title));
		// The path column joins the start place and end place with "至".
		assertEquals("江苏省南京市江宁区至山东省青岛市黄岛区", column(list, R.id.tv_goods_path).get(0));
		assertEquals("[139****1234]", column(list, R.id.tv_goods_mobile).get(0));

		// pickers left empty; keyword and distance around a fix at Jinan
		pick(c, R.id.et_goodstype, "goods", () -> CommonTypeModel.GoodsTypeName = CommonTypeModel.GoodsTypeId = null);
		pick(c, R.id.et_startplace, "start", LocationModel::clearStartP);
		fix(36.65, 117.12);
		type(a, R.id.et_keyword, "化肥");
		type(a, R.id.et_distance, "150");
		search(a, list, 1);
		assertEquals(Arrays.asList("尿素"), column(list, R.id.tv_goods_title));

		// a row opens its detail; a visitor's call icon offers the VIP line
		list.performItemClick(null, 1, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("10003", detail.getStringExtra("id"));
		assertEquals("false", detail.getStringExtra("call"));
		// The call icon lives in the row view, so that view is built from the adapter and clicked;
		// for a visitor it opens the popup whose VIP button dials.
		list.getAdapter().getView(1, null, list).findViewById(R.id.imgBtn_call).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.imgbtn_vipcall).performClick();
		assertEquals("tel:4006001234", dial(a).getDataString());
		assertNull(ListSteps.tapAfterFailedSearch(a, list));
	}

	@Test
	public void memberSeesAndCallsNumbersAndDistanceWithoutFixIsDropped() {
		login();
		GoodsListActivity a = Robolectric.buildActivity(GoodsListActivity.class).setup().get();
		ListView list = list(a, R.id.listview_goods);
		type(a, R.id.et_keyword, "甲醇");
		type(a, R.id.et_distance, "10");
		search(a, list, 1);
		// Distance 10 with no fix only brings the toast; the keyword search still runs and returns
		// one row.
		assertEquals("未获取您的位置,暂不根据距离搜索", ShadowToast.getTextOfLatestToast());
		assertEquals("[13951001234]", column(list, R.id.tv_goods_mobile).get(0));
		list.getAdapter().getView(1, null, list).findViewById(R.id.imgBtn_call).performClick();
		Intent call = dial(a);
		// A member's confirm starts ACTION_CALL with the full number.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13951001234", call.getDataString());

		// The right-hand title button opens the add-goods screen.
		a.findViewById(R.id.btn_right).performClick();
		assertEquals(AddGoodsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
