/*
 * Robolectric test for publishing trucks to a shared test server. fromList opens the publish
 * screen from the truck list. publish fills the title, pickers, brand, plate and phone, then
 * returns the toast shown on submit. The test checks the login and empty-title refusals on an
 * empty form, then two publications that must show their chosen values again in the detail screen.
 */
package com.ys;

import static com.ys.GoodsListTest.pick;
import static com.ys.GoodsListTest.text;
import static com.ys.GoodsListTest.toast;
import static com.ys.GoodsListTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.elmerix.R;
import com.ys.model.CommonTypeModel;
import com.ys.model.LocationModel;
import com.ys.truck.AddTruckActivity;
import com.ys.truck.TruckListActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AddTruckTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	/**
	 * Uses the intent the list recorded when its right button was clicked.
	 */
	static ActivityController<AddTruckActivity> fromList() {
		TruckListActivity list = Robolectric.buildActivity(TruckListActivity.class).setup().get();
		list.findViewById(R.id.btn_right).performClick();
		return Robolectric.buildActivity(AddTruckActivity.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	static String publish(String title, String typeName, String typeId, String from, String fromId, String plate) {
		ActivityController<AddTruckActivity> c = fromList();
		AddTruckActivity a = c.get();
		type(a, R.id.et_truckname, title);
		// Picker answers are written into static model fields, as the picker screens would write
		// them.
		pick(c, R.id.et_trucktype, "truck", () -> {
			CommonTypeModel.TruckTypeName = typeName;
			CommonTypeModel.TruckTypeId = typeId;
		});
		pick(c, R.id.et_typeid, "ystype", () -> {
			CommonTypeModel.YsTypeName = "零担";
			CommonTypeModel.YsTypeId = "302";
		});
		pick(c, R.id.et_hwtype, "hwtype", () -> {
			CommonTypeModel.HwTypeName = "桶装";
			CommonTypeModel.HwTypeId = "501";
		});
		pick(c, R.id.et_startplace, "start", () -> {
			LocationModel.ProvinceName_Start = from;
			LocationModel.ProvinceId_Start = fromId;
		});
		// The end place is given as a province only, with no city.
		pick(c, R.id.et_endplace, "end", () -> {
			LocationModel.ProvinceName_End = "广东省";
			LocationModel.ProvinceId_End = "440000";
		});
		type(a, R.id.et_brand, "陕汽德龙");
		type(a, R.id.et_carnum, plate);
		type(a, R.id.et_mobilenumber, "13800138000");
		return toast(a, R.id.btn_addtruck);
	}

	@Test
	public void twoTrucksArePublishedAndFoundAgain() {
		// The models are static and shared with other test classes, so they are cleared before the
		// form is used.
		LocationModel.clear();
		CommonTypeModel.clear();
		AddTruckActivity empty = fromList().get();
		// An empty form gets the login refusal first; after login the same form fails on the empty
		// title.
		assertEquals("只有登录后，才能发布", toast(empty, R.id.btn_addtruck));
		GoodsListTest.login();
		assertEquals("标题不能为空", toast(empty, R.id.btn_addtruck));

		assertEquals("发布成功", publish("半挂罐车返程", "普通罐车", "203", "浙江省", "330000", "浙B12345"));
		assertEquals("发布成功", publish("冷链车空车", "冷藏车", "207", "上海市", "310000", "沪A54321"));
		Activity d = TruckDetailTest.open("半挂罐车返程");
		assertEquals("普通罐车", text(d, R.id.et_trucktype));
		assertEquals("浙江省", text(d, R.id.et_startplace));
		assertEquals("浙B12345", text(d, R.id.et_carnum));
		// The contact name comes from the logged-in account.
		assertEquals("张伟", text(d, R.id.et_lxr));
		d = TruckDetailTest.open("冷链车空车");
		assertEquals("冷藏车", text(d, R.id.et_trucktype));
		assertEquals("沪A54321", text(d, R.id.et_carnum));
	}
}
