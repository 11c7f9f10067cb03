/*
 * Robolectric tests for publishing goods against a test server started once per class. fromList
 * opens the publish screen from the goods list. publish fills every field, answers each picker by
 * setting static CommonTypeModel or LocationModel fields through GoodsListTest.pick, and checks
 * the toast shown on submit. The tests cover two publications found again in detail views, the
 * repeat-publish guard, the reset button, and refusals for guests and empty required fields.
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
import com.ys.goods.AddGoodsActivity;
import com.ys.goods.GoodsListActivity;
import com.ys.model.CommonTypeModel;
import com.ys.model.LocationModel;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AddGoodsTest {

	@BeforeClass
	public static void server() {
		// Started once for the whole class, so all tests share its data.
		TestSupport.startServer();
	}

	@Before
	public void noPicks() {
		// Picker choices are static, so values left by an earlier test would otherwise prefill the
		// form.
		LocationModel.clear();
		CommonTypeModel.clear();
	}

	/** The publish screen as the list's right button opens it. */
	static ActivityController<AddGoodsActivity> fromList() {
		GoodsListActivity list = Robolectric.buildActivity(GoodsListActivity.class).setup().get();
		list.findViewById(R.id.btn_right).performClick();
		// Builds the screen from the intent the list recorded, matching how the app opens it.
		return Robolectric.buildActivity(AddGoodsActivity.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	/** Fills the form (pickers answered as they would be) and publishes; returns the screen. */
	static AddGoodsActivity publish(String name, String typeName, String typeId, String from, String fromId, String to,
			String toId, String amount, String answer) {
		ActivityController<AddGoodsActivity> c = fromList();
		AddGoodsActivity a = c.get();
		type(a, R.id.et_goodsname, name);
		// Each lambda sets the static values the picker screen would have set, standing in for the
		// user's choice.
		pick(c, R.id.et_goodstype, "goods", () -> {
			CommonTypeModel.GoodsTypeName = typeName;
			CommonTypeModel.GoodsTypeId = typeId;
		});
		pick(c, R.id.et_typeid, "ystype", () -> {
			CommonTypeModel.YsTypeName = "整车";
			CommonTypeModel.YsTypeId = "301";
		});
		pick(c, R.id.et_wxtype, "wxtype", () -> {
			CommonTypeModel.WxTypeName = "第3类 易燃液体";
			CommonTypeModel.WxTypeId = "403";
		});
		pick(c, R.id.et_startplace, "start", () -> {
			LocationModel.ProvinceName_Start = from;
			LocationModel.ProvinceId_Start = fromId;
		});
		pick(c, R.id.et_endplace, "end", () -> {
			// The first three characters of to are the province name and the rest is the city. The
			// province id is the city id with its last four digits set to 0000, e.g. 310100 gives
			// 310000.
			LocationModel.ProvinceName_End = to.substring(0, 3);
			LocationModel.ProvinceId_End = toId.substring(0, 2) + "0000";
			LocationModel.CityName_End = to.substring(3);
			LocationModel.CityId_End = toId;
		});
		type(a, R.id.et_mobilenumber, "13800138000");
		type(a, R.id.et_weighorcounts, amount);
		type(a, R.id.et_description, "罐车运输");
		// toast clicks the button and returns the latest toast text, which is the screen's answer.
		assertEquals(answer, toast(a, R.id.btn_addgoods));
		return a;
	}

	@Test
	public void twoPublicationsAreFoundAgainThenTheGuardAndResetWork() {
		GoodsListTest.login();
		AddGoodsActivity a = publish("环氧丙烷", "液体化工", "101", "浙江省", "330000", "上海市上海市", "310100", "25吨", "发布成功");
		// Submitting again right after a success hits the ten-second repeat guard.
		assertEquals("对不起，10秒钟内不能重复发布", toast(a, R.id.btn_addgoods));
		// Reset must blank every text field checked below.
		a.findViewById(R.id.btn_reset).performClick();
		for (int id : new int[] {R.id.et_goodsname, R.id.et_goodstype, R.id.et_mobilenumber, R.id.et_weighorcounts,
				R.id.et_startplace, R.id.et_endplace, R.id.et_description}) {
			assertEquals("", text(a, id));
		}
		publish("冰醋酸", "危险废物", "105", "上海市", "310000", "广东省深圳市", "440300", "8桶", "发布成功");

		// GoodsDetailTest.open finds the entry by name, which shows both publications reached the
		// server.
		Activity d = GoodsDetailTest.open("冰醋酸");
		assertEquals("危险废物", text(d, R.id.et_goodstype));
		assertEquals("广东省深圳市", text(d, R.id.et_endplace));
		assertEquals("8桶", text(d, R.id.et_weighorcounts));
		d = GoodsDetailTest.open("环氧丙烷");
		assertEquals("整车", text(d, R.id.et_typeid));
		assertEquals("第3类 易燃液体", text(d, R.id.et_wxtype));
		// The contact name comes from the logged-in account, not from the form.
		assertEquals("张伟", text(d, R.id.et_lxr));
		assertEquals("13800138000", text(d, R.id.et_mobilenumber));
	}

	@Test
	public void visitorsAndEmptyRequiredFieldsAreRefused() {
		// Opened directly, without the list and before login, so the first refusal is the login
		// check.
		AddGoodsActivity a = Robolectric.buildActivity(AddGoodsActivity.class).setup().get();
		type(a, R.id.et_goodsname, "甲苯");
		assertEquals("只有登录后，才能发布", toast(a, R.id.btn_addgoods));
		GoodsListTest.login();
		// After login the same form fails on the required vehicle-type check.
		assertEquals("所需车型不能为空", toast(a, R.id.btn_addgoods));
		// A full form with an empty quantity is refused by the quantity check.
		publish("甲苯", "液体化工", "101", "北京市", "110000", "北京市北京市", "110100", "", "货物数量不能为空");
	}
}
