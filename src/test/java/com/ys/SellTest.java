/*
 * Checks SellListActivity and SellDetailActivity, opened from home item 7 or from the more tab's
 * sell entry. A guest sees rows with type, place and a masked mobile number. A page requested
 * without the server gives an error toast, and a later pullDown still loads the twelfth row.
 * Details show the masked number, and calling from them opens the service popup. Searches narrow
 * first by supply type, then by start province, with each pick kept alongside the one before. The
 * member test sees full numbers and gets a call confirmation on both list and detail.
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
import com.ys.sell.SellDetailActivity;
import com.ys.sell.SellListActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SellTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Test
	public void guestPagesSearchesAndOpensDetails() throws Exception {
		ActivityController<SellListActivity> c = fromHome(7, SellListActivity.class);
		SellListActivity list = c.get();
		assertEquals(10, rows(list, R.id.tv_trade_title).size());
		assertEquals("[石油化工]", rows(list, R.id.tv_trade_type).get(0));
		assertEquals("江苏省南京市", rows(list, R.id.tv_trade_path).get(0));
		assertEquals("[139****2222]", rows(list, R.id.tv_trade_mobile).get(0));
		// The failed page gives the query-error toast, and the list can still page afterwards,
		// since pullDown below reaches row 11.
		LoginTest.withoutServer(() -> more(list));
		assertTrue(ShadowToast.showedToast("查询数据出错"));
		pullDown(list);
		assertEquals("供应氯化钾", rows(list, R.id.tv_trade_title).get(11));
		more(list);
		assertTrue(ShadowToast.showedToast("没有更多数据"));
		// Opened through the more tab, this second list pages independently of the first.
		SellListActivity again = fromMore(R.id.sell, SellListActivity.class).get();
		more(again);
		assertEquals("供应氯化钾", rows(again, R.id.tv_trade_title).get(11));
		callRow(list, 0);
		assertEquals("4006001234", vipPopup());

		Intent first = tap(list, 0);
		assertEquals("sell", first.getStringExtra("type"));
		assertEquals("40001", first.getStringExtra("id"));
		SellDetailActivity d = open(first, SellDetailActivity.class).get();
		assertEquals("供应工业甲醇", text(d, R.id.et_title));
		assertEquals("扬子石化", text(d, R.id.et_brand));
		assertEquals("优等品 99.9%", text(d, R.id.et_standard));
		assertEquals("2650元/吨", text(d, R.id.et_price));
		assertEquals("139****2222", text(d, R.id.et_mobile));
		assertEquals("长期供应，可送货上门。", text(d, R.id.et_description).trim());
		d.findViewById(R.id.imgBtn_call).performClick();
		assertEquals("4006001234", vipPopup());
		d = open(tap(list, 10), SellDetailActivity.class).get();
		assertEquals("燕山石化", text(d, R.id.et_brand));
		assertNull(tapAfterFailedSearch(list));

		// The lambda writes the supply type that the picker would have stored, and the list reads
		// it back when it resumes.
		pick(c, R.id.et_gytype, CommonTypeActivity.class, "gyType", () -> {
			CommonTypeModel.GyTypeName = "化肥农药";
			CommonTypeModel.GyTypeId = "804";
		});
		search(list, "");
		assertEquals(Arrays.asList("供应尿素", "供应草甘膦原药", "供应氯化钾"), rows(list, R.id.tv_trade_title));
		// The type chosen before is kept, so adding the province narrows the 3 results to 2.
		pick(c, R.id.et_gyplace, LocationActivity.class, "start", () -> {
			LocationModel.ProvinceName_Start = "山东省";
			LocationModel.ProvinceId_Start = "370000";
		});
		search(list, "");
		assertEquals(Arrays.asList("供应尿素", "供应氯化钾"), rows(list, R.id.tv_trade_title));
		search(list, "无此供应");
		assertEquals(Collections.emptyList(), rows(list, R.id.tv_trade_title));
	}

	@Test
	public void memberSeesAndCallsNumbers() throws Exception {
		TestSupport.login();
		SellListActivity list = fromHome(7, SellListActivity.class).get();
		callRow(list, 1);
		// confirmCall yields the number the confirmation offers to dial, and a member sees it
		// unmasked.
		assertEquals("13853322222", confirmCall(list));
		SellDetailActivity d = open(tap(list, 2), SellDetailActivity.class).get();
		assertEquals("13605322222", text(d, R.id.et_mobile));
		d.findViewById(R.id.imgBtn_call).performClick();
		assertEquals("13605322222", confirmCall(d));
	}
}
