/*
 * Checks QuoteListActivity and QuoteDetailActivity through the steps from ListSteps, starting from
 * home grid item 5. The guest test pages the list past its first 10 rows. It then shows that a
 * second list opened from home pages on its own, opens two details, and narrows the rows by quote
 * type and keyword. Each pick writes the chosen type into CommonTypeModel's static fields, and the
 * next search reads it back. The member test checks that a quote row offers no call.
 */
package com.ys;

import static com.ys.ListSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elmerix.R;
import com.ys.common.CommonTypeActivity;
import com.ys.model.CommonTypeModel;
import com.ys.quote.QuoteDetailActivity;
import com.ys.quote.QuoteListActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuoteTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Test
	public void guestPagesSearchesAndOpensDetails() throws Exception {
		ActivityController<QuoteListActivity> c = fromHome(5, QuoteListActivity.class);
		QuoteListActivity list = c.get();
		assertEquals(10, rows(list, R.id.tv_quote_title).size());
		// A row's type text puts the edit date and the type name together inside brackets.
		assertEquals("[2013-06-03 09:00:00 原油]", rows(list, R.id.tv_quote_type).get(0));
		pullDown(list);
		// Index 11 exists only after pullDown, so the list has grown past its first 10 rows.
		assertEquals("山东柴油市场", rows(list, R.id.tv_quote_title).get(11));
		more(list);
		assertTrue(ShadowToast.showedToast("没有更多数据"));
		QuoteListActivity again = fromHome(5, QuoteListActivity.class).get();
		more(again);
		assertEquals("山东柴油市场", rows(again, R.id.tv_quote_title).get(11));
		callRow(list, 0);
		// For a guest the row call shows the service number in a popup instead of a dial prompt.
		assertEquals("4006001234", vipPopup());

		Intent first = tap(list, 0);
		assertEquals("quote", first.getStringExtra("type"));
		assertEquals("60001", first.getStringExtra("id"));
		QuoteDetailActivity d = open(first, QuoteDetailActivity.class).get();
		assertEquals("6月3日国际原油价格小幅上涨", text(d, R.id.et_title));
		assertEquals("原油", text(d, R.id.et_catid));
		assertEquals("2013-06-03 09:00:00", text(d, R.id.et_editdate));
		assertEquals("WTI原油期货收于93.45美元/桶，布伦特原油收于103.1美元/桶。", text(d, R.id.et_description).trim());
		d = open(tap(list, 10), QuoteDetailActivity.class).get();
		assertEquals("大连地区液化气报价5350元/吨。", text(d, R.id.et_description).trim());
		// tapAfterFailedSearch yields no intent. The more that follows leaves the list at 10 rows.
		assertNull(tapAfterFailedSearch(list));
		more(list);
		assertEquals(10, rows(list, R.id.tv_quote_title).size());

		// The lambda sets the name and id that the picker would have stored, and the list reads
		// both back when it resumes.
		pick(c, R.id.et_hqtype, CommonTypeActivity.class, "hqType", () -> {
			CommonTypeModel.HqTypeName = "原油";
			CommonTypeModel.HqTypeId = "901";
		});
		search(list, "");
		assertEquals(Arrays.asList("6月3日国际原油价格小幅上涨", "5月31日国际原油收盘"), rows(list, R.id.tv_quote_title));
		pick(c, R.id.et_hqtype, CommonTypeActivity.class, "hqType", () -> {
			CommonTypeModel.HqTypeName = "甲醇";
			CommonTypeModel.HqTypeId = "905";
		});
		search(list, "华东");
		assertEquals(Arrays.asList("华东甲醇市场价格走势"), rows(list, R.id.tv_quote_title));
		// A keyword that matches nothing empties the list rather than keeping the earlier rows.
		search(list, "无此行情");
		assertEquals(Collections.emptyList(), rows(list, R.id.tv_quote_title));
	}

	@Test
	public void memberGetsNoCallForAQuote() throws Exception {
		TestSupport.login();
		QuoteListActivity list = fromHome(5, QuoteListActivity.class).get();
		// When logged in, calling from a quote row gives a refusal toast rather than a dial.
		callRow(list, 0);
		assertTrue(ShadowToast.showedToast("无法拨打电话"));
	}
}
