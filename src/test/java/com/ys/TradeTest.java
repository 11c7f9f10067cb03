/*
 * Tests the trade list and detail screens. A guest pages the list by pull-down and by "more", sees
 * bracketed types and masked numbers, and gets the VIP popup instead of a call. Rows open
 * TradeDetailActivity with type "trade" and the row's id. Filtering by type, place and keyword
 * narrows the list through picked model statics. A logged-in member sees full numbers and is asked
 * to confirm calls.
 */
package com.ys;

import static com.ys.ListSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elmerix.R;
import com.ys.common.CommonTypeActivity;
import com.ys.common.LocationActivity;
import com.ys.model.CommonTypeModel;
import com.ys.model.LocationModel;
import com.ys.trade.TradeDetailActivity;
import com.ys.trade.TradeListActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TradeTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Test
	public void guestPagesSearchesAndOpensDetails() throws Exception {
		ActivityController<TradeListActivity> c = fromHome(8, TradeListActivity.class);
		TradeListActivity list = c.get();
		// The first page holds ten rows; guests see the mobile masked, e.g. 139****3333.
		assertEquals(10, rows(list, R.id.tv_trade_title).size());
		assertEquals("[牵引车]", rows(list, R.id.tv_trade_type).get(0));
		assertEquals("[139****3333]", rows(list, R.id.tv_trade_mobile).get(0));
		// Pull-down loads past the first ten, so row index 11 exists; the following "more" then
		// reports no more data.
		pullDown(list);
		assertEquals("出售罐式挂车两台", rows(list, R.id.tv_trade_title).get(11));
		more(list);
		assertTrue(ShadowToast.showedToast("没有更多数据"));
		// A fresh list reaches the same row 11 by "more" alone, so both ways load the same second
		// page.
		TradeListActivity again = fromHome(8, TradeListActivity.class).get();
		more(again);
		assertEquals("出售罐式挂车两台", rows(again, R.id.tv_trade_title).get(11));
		// A guest's call shows the VIP popup with the service number rather than dialling the
		// masked one.
		callRow(list, 0);
		assertEquals("4006001234", vipPopup());

		Intent first = tap(list, 0);
		assertEquals("trade", first.getStringExtra("type"));
		assertEquals("50001", first.getStringExtra("id"));
		TradeDetailActivity d = open(first, TradeDetailActivity.class).get();
		assertEquals("出售解放J6牵引车", text(d, R.id.et_title));
		assertEquals("2010-05", text(d, R.id.et_gmdate));
		assertEquals("二手", text(d, R.id.et_xjtype));
		assertEquals("王先生", text(d, R.id.et_lxr));
		assertEquals("139****3333", text(d, R.id.et_mobile));
		assertEquals("行驶30万公里，手续齐全。", text(d, R.id.et_description).trim());
		d.findViewById(R.id.imgBtn_call).performClick();
		assertEquals("4006001234", vipPopup());
		d = open(tap(list, 2), TradeDetailActivity.class).get();
		assertEquals("新车", text(d, R.id.et_xjtype));
		// After a failed search, tapping a row starts nothing; the list keeps its ten rows after
		// "more".
		assertNull(tapAfterFailedSearch(list));
		more(list);
		assertEquals(10, rows(list, R.id.tv_trade_title).size());

		// The callback sets the model statics as the picker would on a choice, here type 701.
		pick(c, R.id.et_cltype, CommonTypeActivity.class, "clType", () -> {
			CommonTypeModel.ClTypeName = "牵引车";
			CommonTypeModel.ClTypeId = "701";
		});
		// An empty keyword filters by the chosen type alone, leaving three tractor rows in server
		// order.
		search(list, "");
		assertEquals(Arrays.asList("出售解放J6牵引车", "新款陕汽德龙牵引车", "出售东风天龙牵引车"), rows(list, R.id.tv_trade_title));
		pick(c, R.id.et_clplace, LocationActivity.class, "start", () -> {
			LocationModel.ProvinceName_Start = "广东省";
			LocationModel.ProvinceId_Start = "440000";
			LocationModel.CityName_Start = "广州市";
			LocationModel.CityId_Start = "440100";
		});
		// The place field shows province and city run together.
		assertEquals("广东省广州市", text(list, R.id.et_clplace));
		search(list, "");
		assertEquals(Arrays.asList("出售东风天龙牵引车"), rows(list, R.id.tv_trade_title));
		// A keyword nothing matches empties the list, rather than keeping the old rows.
		search(list, "无此车辆");
		assertEquals(Collections.emptyList(), rows(list, R.id.tv_trade_title));
	}

	@Test
	public void memberSeesAndCallsNumbers() throws Exception {
		TestSupport.login();
		TradeListActivity list = fromHome(8, TradeListActivity.class).get();
		// A member's call on row 1 asks for confirmation with the full number.
		callRow(list, 1);
		assertEquals("13853333333", confirmCall(list));
		TradeDetailActivity d = open(tap(list, 2), TradeDetailActivity.class).get();
		assertEquals("13910033333", text(d, R.id.et_mobile));
		d.findViewById(R.id.imgBtn_call).performClick();
		assertEquals("13910033333", confirmCall(d));
	}
}
