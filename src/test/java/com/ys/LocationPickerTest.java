/*
 * Tests the region picker by starting it from the place fields of the goods and register screens,
 * walking its grid level by level and checking what the caller shows afterward. open catches the
 * intent that the caller's click started and builds the picker from it, and pick clicks a grid
 * entry by its name. After the picker finishes, pause then resume on the caller runs its resume
 * callbacks, as a real return would. The chosen region's codes are read from LocationModel's
 * static fields, which keep their values between picks.
 */
package com.ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TextView;

import com.elmerix.R;
import com.ys.activity.RegeditActivity;
import com.ys.common.Common;
import com.ys.common.LocationActivity;
import com.ys.goods.SetGoodsActivity;
import com.ys.model.LocationModel;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 23: the region picker opened from its callers' place fields. */
@RunWith(RobolectricTestRunner.class)
public class LocationPickerTest {

	/**
	 * Runs before each test, because the picker reads its levels from those files.
	 */
	@Before
	public void regionFiles() {
		// the start's step that puts the region files where the picker reads them
		Common.initArea(RuntimeEnvironment.getApplication());
	}

	/** Clicks the caller's field and opens the picker with the intent the caller started. */
	static LocationActivity open(Activity caller, int field) {
		caller.findViewById(field).performClick();
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(LocationActivity.class.getName(), intent.getComponent().getClassName());
		// The picker gets the caller's own intent, so that intent's extras decide which fields it
		// fills.
		return Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
	}

	static void pick(Activity picker, String name) {
		GridView grid = (GridView) picker.findViewById(R.id.gridview_location);
		Adapter a = grid.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Each grid item is a map whose "name" entry is the shown text; the first match is
			// clicked by position, with no view.
			if (name.equals(((Map<?, ?>) a.getItem(i)).get("name"))) {
				grid.performItemClick(null, i, i);
				return;
			}
		}
		// Reached only when no item has the name, so a missing region fails the test here.
		throw new AssertionError(name + " not listed");
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void back(Activity a) {
		// A back press is a down event then an up event, and both are sent.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void startAndEndWalkProvinceCityDistrict() {
		ActivityController<SetGoodsActivity> c = Robolectric.buildActivity(SetGoodsActivity.class).setup();
		SetGoodsActivity set = c.get();

		LocationActivity start = open(set, R.id.et_startplace);
		assertEquals("选择地名-省", text(start, R.id.tv_title));
		pick(start, "江苏省");
		assertEquals("选择地名-市", text(start, R.id.tv_title));
		// After one province the grid lists that province's cities, three here.
		assertEquals(3, ((GridView) start.findViewById(R.id.gridview_location)).getAdapter().getCount());
		pick(start, "苏州市");
		pick(start, "姑苏区");
		// Picking a district ends the walk, so the picker finishes without a confirm step.
		assertTrue(start.isFinishing());
		c.pause().resume();
		assertEquals("江苏省苏州市姑苏区", text(set, R.id.et_startplace));
		assertEquals("320508", LocationModel.DistrictId_Start);

		// the end stops at the city with the confirm button a search shows
		LocationActivity end = open(set, R.id.et_endplace);
		pick(end, "山东省");
		pick(end, "青岛市");
		// The right-hand button confirms at the city level, which gives a city with no district.
		end.findViewById(R.id.btn_right).performClick();
		assertTrue(end.isFinishing());
		c.pause().resume();
		assertEquals("山东省青岛市", text(set, R.id.et_endplace));
		assertEquals("370200", LocationModel.CityId_End);
		// The end pick leaves the start field as it was.
		assertEquals("江苏省苏州市姑苏区", text(set, R.id.et_startplace));
	}

	@Test
	public void companyPlaceOfRegisterUsesTheStartFields() {
		ActivityController<RegeditActivity> c = Robolectric.buildActivity(RegeditActivity.class).setup();
		LocationActivity picker = open(c.get(), R.id.szdq);
		pick(picker, "广东省");
		pick(picker, "深圳市");
		pick(picker, "南山区");
		assertTrue(picker.isFinishing());
		c.pause().resume();
		assertEquals("广东省深圳市南山区", text(c.get(), R.id.szdq));
		// The register screen's place is stored in LocationModel's start fields.
		assertEquals("440305", LocationModel.DistrictId_Start);
	}

	@Test
	public void backStepsFromCityToProvincesThenClearsAndCloses() {
		ActivityController<SetGoodsActivity> c = Robolectric.buildActivity(SetGoodsActivity.class).setup();
		LocationActivity picker = open(c.get(), R.id.et_startplace);
		GridView grid = (GridView) picker.findViewById(R.id.gridview_location);
		// The province count is kept to check that back restores the full first level.
		int provinces = grid.getAdapter().getCount();
		pick(picker, "浙江省");
		back(picker);
		assertFalse(picker.isFinishing());
		assertEquals("选择地名-省", text(picker, R.id.tv_title));
		assertEquals(provinces, grid.getAdapter().getCount());
		pick(picker, "北京市");
		// The first back returns from cities to provinces; the second, at the province level,
		// closes the picker.
		back(picker);
		back(picker);
		assertTrue(picker.isFinishing());
		c.pause().resume();
		// Closing by back leaves the caller's field empty.
		assertEquals("", text(c.get(), R.id.et_startplace));

		// the register screen's picker closes on back at the province level as well
		LocationActivity szdq = open(Robolectric.buildActivity(RegeditActivity.class).setup().get(), R.id.szdq);
		back(szdq);
		assertTrue(szdq.isFinishing());
	}
}
