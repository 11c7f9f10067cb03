/*
 * Tests CommonTypeActivity as a type picker opened from its callers' fields. The caller starts it
 * by intent, and a grid tap writes the choice into static CommonTypeModel fields and finishes the
 * picker. The caller shows the choice once it resumes. Rows come from code tables that
 * WelcomeActivity fills from the server, or from a bundled table when the server cannot be
 * reached.
 */
package com.ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TextView;

import com.elmerix.R;
import com.ys.activity.WelcomeActivity;
import com.ys.common.CommonTypeActivity;
import com.ys.goods.SetGoodsActivity;
import com.ys.model.CommonTypeModel;
import com.ys.truck.AddTruckActivity;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 24: the type picker opened from its callers' type fields. */
@RunWith(RobolectricTestRunner.class)
public class TypePickerTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	/**
	 * The caller's click only records the start under Robolectric, so the picker is built from
	 * that intent by hand.
	 */
	static CommonTypeActivity open(Activity caller, int field) {
		caller.findViewById(field).performClick();
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(CommonTypeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(CommonTypeActivity.class, intent).setup().get();
	}

	static Adapter rows(Activity picker) {
		return ((GridView) picker.findViewById(R.id.gridview_common)).getAdapter();
	}

	/**
	 * Rows are maps whose "name" key is matched; a hit must finish the picker, and a missing name
	 * fails the test.
	 */
	static void pick(Activity picker, String name) {
		GridView grid = (GridView) picker.findViewById(R.id.gridview_common);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (name.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("name"))) {
				grid.performItemClick(null, i, i);
				assertTrue(picker.isFinishing());
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void publishTruckPicksEachTypeFromItsCodeTable() {
		// the start fills the local code tables from the server
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The picks below depend on tables filled here, so the test waits for the welcome screen
		// to finish.
		TestSupport.waitUntil(() -> welcome.isFinishing());

		ActivityController<AddTruckActivity> c = Robolectric.buildActivity(AddTruckActivity.class).setup();
		AddTruckActivity add = c.get();
		CommonTypeActivity truck = open(add, R.id.et_trucktype);
		assertEquals("选择车源类型", text(truck, R.id.tv_title));
		// Truck, transport and cargo tables list 7, 4 and 5 kinds.
		assertEquals(7, rows(truck).getCount());
		pick(truck, "冷藏车");
		CommonTypeActivity ys = open(add, R.id.et_typeid);
		assertEquals(4, rows(ys).getCount());
		pick(ys, "零担");
		CommonTypeActivity hw = open(add, R.id.et_hwtype);
		assertEquals(5, rows(hw).getCount());
		pick(hw, "散装");
		// The fields show the picks only after pause and resume, when the caller reads them back
		// from CommonTypeModel.
		c.pause().resume();
		assertEquals("冷藏车", text(add, R.id.et_trucktype));
		assertEquals("零担", text(add, R.id.et_typeid));
		assertEquals("散装", text(add, R.id.et_hwtype));
		assertEquals("207", CommonTypeModel.TruckTypeId);
		assertEquals("302", CommonTypeModel.YsTypeId);
		assertEquals("503", CommonTypeModel.HwTypeId);
	}

	@Test
	public void freshInstallStartedWithoutServerListsTheBundledTableAndBackLeavesNoChoice() throws Exception {
		// The code below runs with no server reachable, so the welcome screen falls back to the
		// bundled table.
		LoginTest.withoutServer(() -> {
			WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			TestSupport.waitUntil(() -> welcome.isFinishing());
		});
		assertEquals("无法访问服务器", ShadowToast.getTextOfLatestToast());
		ActivityController<SetGoodsActivity> c = Robolectric.buildActivity(SetGoodsActivity.class).setup();
		CommonTypeActivity goods = open(c.get(), R.id.et_goodstype);
		assertEquals(6, rows(goods).getCount());
		assertEquals("液体化工", ((Map<?, ?>) rows(goods).getItem(0)).get("name"));
		// Back finishes the picker without a choice, so the field stays empty and GoodsTypeId
		// stays null.
		goods.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(goods.isFinishing());
		c.pause().resume();
		assertEquals("", text(c.get(), R.id.et_goodstype));
		assertNull(CommonTypeModel.GoodsTypeId);
	}

	@Test
	public void mapSearchTypeOffersItsFixedKinds() {
		// the home grid opens the map search with type "zg"
		Intent map = new Intent().putExtra("type", "zg");
		ActivityController<LocationOverlay> c = Robolectric.buildActivity(LocationOverlay.class, map).setup();
		assertEquals("蒸罐", text(c.get(), R.id.et_searchtype));
		CommonTypeActivity kinds = open(c.get(), R.id.et_searchtype);
		assertEquals(6, rows(kinds).getCount());
		pick(kinds, "加油站");
		c.pause().resume();
		assertEquals("加油站", text(c.get(), R.id.et_searchtype));
		assertEquals("923", CommonTypeModel.SearchTypeId);
	}
}
