/*
 * Tests the truck detail screen, reached through GoodsDetailTest.open: a guest sees the masked
 * number, and a member sees the full fields and dials the number in full.
 */
package com.ys;

import static com.ys.GoodsListTest.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.elmerix.R;
import com.ys.truck.TruckDetailActivity;
import com.ys.truck.TruckListActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TruckDetailTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	static Activity open(String keyword) {
		return GoodsDetailTest.open(TruckListActivity.class, R.id.listview_truck, keyword, 1, 1,
				TruckDetailActivity.class, R.id.et_truckname);
	}

	@Test
	public void showsTheChosenTruckAndCallsItForMembers() {
		// As a guest the detail shows the mobile masked.
		assertEquals("136****8888", text(open("冷藏车找货"), R.id.et_mobilenumber));

		GoodsListTest.login();
		Activity d = open("平板车运钢材");
		assertEquals("平板车", text(d, R.id.et_trucktype));
		assertEquals("江苏省无锡市", text(d, R.id.et_endplace));
		assertEquals("重汽豪沃", text(d, R.id.et_brand));
		assertEquals("鲁C6H912", text(d, R.id.et_carnum));
		d.findViewById(R.id.imgBtn_call).performClick();
		// After login the call button dials the unmasked number.
		assertEquals("tel:13853308888", GoodsListTest.dial(d).getDataString());
	}
}
