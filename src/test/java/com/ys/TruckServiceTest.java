/*
 * Tests the background truck search. Switching it on in SetTruckActivity saves the settings to the
 * "setTruck" prefs and starts TruckService. A GPS fix then makes the service post a foreground
 * notification, and tapping that notification opens the filtered TruckListActivity. The shared
 * GoodsServiceTest helper starts the service and reads its notice.
 */
package com.ys;

import static com.ys.GoodsListTest.toast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.widget.ListView;

import com.elmerix.R;
import com.ys.common.Common;
import com.ys.model.CommonTypeModel;
import com.ys.model.LocationModel;
import com.ys.truck.SetTruckActivity;
import com.ys.truck.TruckListActivity;
import com.ys.truck.TruckService;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TruckServiceTest {

	private final GoodsServiceTest services = new GoodsServiceTest();

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@After
	public void stopService() {
		services.stopService();
	}

	@Test
	public void switchStartsTruckSearchAndNotificationOpensFilteredList() {
		LocationModel.clear();
		CommonTypeModel.clear();
		GoodsListTest.login();
		ActivityController<SetTruckActivity> c = Robolectric.buildActivity(SetTruckActivity.class).setup();
		SetTruckActivity a = c.get();
		// With no distance entered, the switch refuses with the range message and starts nothing.
		assertEquals("请输入正确的搜索范围，以千米为单位", toast(a, R.id.btn_switch));
		GoodsListTest.pick(c, R.id.et_trucktype, "truck", () -> {
			CommonTypeModel.TruckTypeName = "危险品罐车";
			CommonTypeModel.TruckTypeId = "201";
		});
		GoodsListTest.type(a, R.id.et_distance, "100");
		GoodsListTest.type(a, R.id.et_pl, "30");
		assertEquals("开始在后台自动搜索车源...", toast(a, R.id.btn_switch));
		// The picked type's id is stored under strTruckTypeNode in the "setTruck" prefs.
		assertEquals("201", Common.getStringFromPre(a, "setTruck", "strTruckTypeNode"));

		Service s = services.started(a, TruckService.class);
		GoodsListTest.fix(32.06, 118.80);
		// The service searches only after a fix arrives, then reports two trucks in the notice.
		TestSupport.waitUntil(() -> "搜索到2个车源，可点击查看".equals(GoodsServiceTest.notice(s)));
		// The notification's pending intent carries the filter that the list rebuilds from.
		Intent tap = shadowOf(shadowOf(s).getLastForegroundNotification().contentIntent).getSavedIntent();
		TruckListActivity list = Robolectric.buildActivity(TruckListActivity.class, tap).setup().get();
		ListView rows = GoodsListTest.list(list, R.id.listview_truck);
		assertEquals(Arrays.asList("30吨不锈钢罐车求货", "罐车专线南京-苏州"), GoodsListTest.column(rows, R.id.tv_truck_title));

		// A second press turns the search off and writes IsOpen "0".
		assertEquals("自动搜索车源功能已关闭", toast(a, R.id.btn_switch));
		assertEquals("0", Common.getStringFromPre(a, "setTruck", "IsOpen"));
	}
}
