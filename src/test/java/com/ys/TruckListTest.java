/*
 * Tests the truck list reached from the home tab's grid. It checks ten rows per page, loading
 * further pages from the footer, filtering by truck type, start place and end place, and opening a
 * row's detail. The filters come from static CommonTypeModel and LocationModel fields set through
 * GoodsListTest.pick, so both models are cleared first.
 */
package com.ys;

import static com.ys.GoodsListTest.column;
import static com.ys.GoodsListTest.pick;
import static com.ys.GoodsListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.elmerix.R;
import com.ys.activity.CopyOfTabHomeActivity;
import com.ys.activity.MainTabActivity;
import com.ys.model.CommonTypeModel;
import com.ys.model.LocationModel;
import com.ys.truck.TruckListActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TruckListTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Test
	public void homeGridOpensTruckListThatPagesAndFilters() throws Exception {
		// Static picks left by earlier tests would otherwise filter this list.
		LocationModel.clear();
		CommonTypeModel.clear();
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		CopyOfTabHomeActivity home = TestSupport.currentTab(main, CopyOfTabHomeActivity.class);
		((GridView) home.findViewById(R.id.gridview)).performItemClick(null, 1, 1);
		Intent open = shadowOf(home).getNextStartedActivity();
		ActivityController<TruckListActivity> c = Robolectric.buildActivity(TruckListActivity.class, open).setup();
		TruckListActivity a = c.get();
		ListView list = GoodsListTest.list(a, R.id.listview_truck);
		assertEquals(10, rows(list));
		// The footer loads the next page; its last row is the last truck on the server.
		GoodsListTest.footer(list).performClick();
		TestSupport.waitUntil(() -> rows(list) > 10);
		List<String> titles = column(list, R.id.tv_truck_title);
		assertEquals("厢式车上海-杭州", titles.get(titles.size() - 1));

		// Type 201 and start province 320000 together leave two trucks.
		pick(c, R.id.et_trucktype, "truck", () -> {
			CommonTypeModel.TruckTypeName = "危险品罐车";
			CommonTypeModel.TruckTypeId = "201";
		});
		pick(c, R.id.et_startplace, "start", () -> {
			LocationModel.ProvinceName_Start = "江苏省";
			LocationModel.ProvinceId_Start = "320000";
		});
		GoodsListTest.search(a, list, 2);
		assertEquals(Arrays.asList("30吨不锈钢罐车求货", "罐车专线南京-苏州"), column(list, R.id.tv_truck_title));
		assertEquals("江苏省南京市→山东省青岛市", column(list, R.id.tv_truck_path).get(0));

		// The chained assignment clears both type name and id, and clearStartP drops the start
		// place, so only the end-city filter applies next.
		pick(c, R.id.et_trucktype, "truck", () -> CommonTypeModel.TruckTypeName = CommonTypeModel.TruckTypeId = null);
		pick(c, R.id.et_startplace, "start", LocationModel::clearStartP);
		pick(c, R.id.et_endplace, "end", () -> {
			LocationModel.ProvinceName_End = "山东省";
			LocationModel.ProvinceId_End = "370000";
			LocationModel.CityName_End = "济南市";
			LocationModel.CityId_End = "370100";
		});
		GoodsListTest.search(a, list, 2);
		assertEquals(Arrays.asList("厢式货车回程找货", "自卸车运化肥"), column(list, R.id.tv_truck_title));

		// Position 2 of the filtered list opens the detail for id 20010 with type "truck".
		list.performItemClick(null, 2, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals("com.ys.truck.TruckDetailActivity", detail.getComponent().getClassName());
		assertEquals("20010", detail.getStringExtra("id"));
		assertEquals("truck", detail.getStringExtra("type"));
		// After a failed search, a tap starts no activity.
		assertNull(ListSteps.tapAfterFailedSearch(a, list));
	}
}
