/*
 * Drives the company directory under Robolectric against the server that TestSupport starts once
 * per class. A guest opens the list, pages it, filters it by type, province and keyword, and opens
 * details with a masked number and a VIP call line. A logged-in member sees and dials the full
 * numbers. The ListSteps helpers do the clicking and reading. Picker results reach the list
 * through static fields in CommonTypeModel and LocationModel, which each pick lambda sets before
 * the screen resumes.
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
import com.ys.company.CompanyDetailActivity;
import com.ys.company.CompanyListActivity;
import com.ys.model.CommonTypeModel;
import com.ys.model.LocationModel;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompanyTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Test
	public void guestPagesSearchesAndOpensDetails() throws Exception {
		ActivityController<CompanyListActivity> c = fromMore(R.id.company, CompanyListActivity.class);
		CompanyListActivity list = c.get();
		// The first answer is a page of 10 rows, and a guest sees the mobile number bracketed with
		// its middle digits replaced by asterisks.
		assertEquals(10, rows(list, R.id.tv_company).size());
		assertEquals("[025****91234]", rows(list, R.id.tv_mobile).get(0));
		// After the pull-down the list holds 13 rows, so index 12 is the last one; the following
		// more() finds nothing further, shows the no-more-data toast and leaves the count at 13.
		pullDown(list);
		assertEquals("青岛黄岛化工物流有限公司", rows(list, R.id.tv_company).get(12));
		more(list);
		assertTrue(ShadowToast.showedToast("没有更多数据"));
		assertEquals(13, rows(list, R.id.tv_company).size());
		// A second list screen keeps its own paging: a single more() on it reaches the same 13th
		// row, so paging state is not carried over from the first screen.
		CompanyListActivity again = fromHome(9, CompanyListActivity.class).get();
		more(again);
		assertEquals("青岛黄岛化工物流有限公司", rows(again, R.id.tv_company).get(12));

		// The extras are strings, so the guest flags compare as the text "false", not as booleans.
		Intent first = tap(list, 0);
		assertEquals("company", first.getStringExtra("type"));
		assertEquals("2001", first.getStringExtra("id"));
		assertEquals("false", first.getStringExtra("look"));
		assertEquals("false", first.getStringExtra("call"));
		CompanyDetailActivity d = open(first, CompanyDetailActivity.class).get();
		assertEquals("南京扬子化工物流有限公司", text(d, R.id.et_title));
		assertEquals("危险化学品道路运输、仓储", text(d, R.id.et_business));
		assertEquals("江苏省南京市", text(d, R.id.et_areaid));
		assertEquals("025****91234", text(d, R.id.et_mobile));
		// For a guest the detail's call button first shows the VIP popup; vipPopup reads its
		// number, and confirming dials that same line rather than the masked company number.
		d.findViewById(R.id.imgBtn_call).performClick();
		assertEquals("4006001234", vipPopup());
		assertEquals("4006001234", confirmCall(d));
		d = open(tap(list, 12), CompanyDetailActivity.class).get();
		assertEquals("青岛市黄岛区前湾港路66号", text(d, R.id.et_address));
		// After the failed search, tapping a row starts no activity, and the next more() leaves
		// exactly one page of 10 rows.
		assertNull(tapAfterFailedSearch(list));
		more(list);
		assertEquals(10, rows(list, R.id.tv_company).size());

		// pick clicks the field, expects CommonTypeActivity with type "companyType", runs the
		// lambda as the picker's result and resumes the list.
		pick(c, R.id.et_qytype, CommonTypeActivity.class, "companyType", () -> {
			CommonTypeModel.QyTypeName = "物流公司";
			CommonTypeModel.QyTypeId = "1001";
		});
		search(list, "");
		assertEquals(Arrays.asList("北京京燕石化物流有限公司", "广州天运物流有限公司", "青岛黄岛化工物流有限公司"), rows(list, R.id.tv_company));
		// Only the name is nulled here, which is enough for the type field to show empty, as
		// checked below.
		pick(c, R.id.et_qytype, CommonTypeActivity.class, "companyType", () -> CommonTypeModel.QyTypeName = null);
		pick(c, R.id.et_qyplace, LocationActivity.class, "start", () -> {
			LocationModel.ProvinceName_Start = "山东省";
			LocationModel.ProvinceId_Start = "370000";
		});
		assertEquals("", text(list, R.id.et_qytype));
		assertEquals("山东省", text(list, R.id.et_qyplace));
		// The province and keyword together narrow the list to two rows, and a keyword with no
		// match leaves it empty rather than keeping old rows.
		search(list, "化工");
		assertEquals(Arrays.asList("淄博齐源化工有限公司", "青岛黄岛化工物流有限公司"), rows(list, R.id.tv_company));
		search(list, "无此企业");
		assertEquals(Collections.emptyList(), rows(list, R.id.tv_company));
	}

	@Test
	public void memberSeesAndCallsNumbers() throws Exception {
		// After login the list shows the full number, and callRow on row 0 goes straight to the
		// confirm dialog with no VIP popup.
		TestSupport.login();
		CompanyListActivity list = fromHome(9, CompanyListActivity.class).get();
		assertEquals("[025-58391234]", rows(list, R.id.tv_mobile).get(0));
		callRow(list, 0);
		assertEquals("025-58391234", confirmCall(list));
		CompanyDetailActivity d = open(tap(list, 1), CompanyDetailActivity.class).get();
		assertEquals("0533-7561234", text(d, R.id.et_mobile));
		d.findViewById(R.id.imgBtn_call).performClick();
		assertEquals("0533-7561234", confirmCall(d));
	}
}
