/*
 * Tests the background goods search set up on SetGoodsActivity. The switch checks the range and
 * frequency, requires login, saves the settings under the "setGoods" preferences and starts
 * GoodsService. The service keeps a foreground notification that reports its state and the number
 * of goods found around the latest fix. Tapping the notification opens GoodsListActivity filtered
 * by the saved type and distance. The right-hand button only saves the settings, and a later
 * screen shows them again.
 */
package com.ys;

import static com.ys.GoodsListTest.pick;
import static com.ys.GoodsListTest.text;
import static com.ys.GoodsListTest.toast;
import static com.ys.GoodsListTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.widget.ListView;

import com.elmerix.R;
import com.ys.common.Common;
import com.ys.goods.GoodsListActivity;
import com.ys.goods.GoodsService;
import com.ys.goods.SetGoodsActivity;
import com.ys.model.CommonTypeModel;
import com.ys.model.LocationModel;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GoodsServiceTest {

	private ServiceController<? extends Service> service;

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Before
	public void noPicks() {
		LocationModel.clear();
		CommonTypeModel.clear();
	}

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	static String notice(Service s) {
		// String.valueOf turns the notification's CharSequence text into a String for comparison.
		return String.valueOf(shadowOf(shadowOf(s).getLastForegroundNotification()).getContentText());
	}

	/** Creates the service the settings screen started. */
	Service started(Activity a, Class<? extends Service> cls) {
		// Takes the intent the settings screen started, checks its class, and only creates the
		// service from it.
		Intent intent = shadowOf(a).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		service = Robolectric.buildService(cls, intent).create();
		return service.get();
	}

	@Test
	public void switchStartsSearchesAroundTheFixAndNotificationOpensFilteredList() {
		GoodsListTest.login();
		ActivityController<SetGoodsActivity> c = Robolectric.buildActivity(SetGoodsActivity.class).setup();
		SetGoodsActivity a = c.get();
		pick(c, R.id.et_goodstype, "goods", () -> {
			CommonTypeModel.GoodsTypeName = "液体化工";
			CommonTypeModel.GoodsTypeId = "101";
		});
		type(a, R.id.et_distance, "100");
		type(a, R.id.et_pl, "30");
		assertEquals("开始在后台自动搜索货源...", toast(a, R.id.btn_switch));
		// Switching on stores IsOpen "1" and the picked goods type id "101".
		assertEquals("1", Common.getStringFromPre(a, "setGoods", "IsOpen"));
		assertEquals("101", Common.getStringFromPre(a, "setGoods", "strGoodsTypeNode"));

		Service s = started(a, GoodsService.class);
		assertEquals("正在自动搜索附近货源", notice(s));
		GoodsListTest.fix(32.06, 118.80);
		// The search runs once a fix is heard; two liquid goods lie within 100 km of this fix.
		TestSupport.waitUntil(() -> "搜索到2个货源，可点击查看".equals(notice(s)));
		// The first result also opens the goods list directly, besides updating the notification.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GoodsListActivity.class.getName(), opened.getComponent().getClassName());
		// The notification's PendingIntent is unwrapped to the intent it would start, and the list
		// is built from that intent.
		Intent tap = shadowOf(shadowOf(s).getLastForegroundNotification().contentIntent).getSavedIntent();
		GoodsListActivity list = Robolectric.buildActivity(GoodsListActivity.class, tap).setup().get();
		ListView rows = GoodsListTest.list(list, R.id.listview_goods);
		assertEquals(Arrays.asList("甲醇", "苯乙烯"), GoodsListTest.column(rows, R.id.tv_goods_title));
		assertEquals("液体化工", text(list, R.id.et_goodstype));
		// The opened list shows the saved goods type and distance in its filter fields.
		assertEquals("100", text(list, R.id.et_distance));

		// off, then on again with other settings; the list already open is not opened again
		assertEquals("自动搜索货源功能已关闭", toast(a, R.id.btn_switch));
		// Switching off stops the service; stopService then destroys it here so the next start
		// creates a fresh one.
		assertEquals(GoodsService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
		stopService();
		// Clearing the started activities leaves the check below seeing only what the second
		// service starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		pick(c, R.id.et_goodstype, "goods", () -> CommonTypeModel.GoodsTypeName = CommonTypeModel.GoodsTypeId = null);
		pick(c, R.id.et_endplace, "end", () -> {
			LocationModel.ProvinceName_End = "山东省";
			LocationModel.ProvinceId_End = "370000";
		});
		type(a, R.id.et_distance, "500");
		assertEquals("开始在后台自动搜索货源...", toast(a, R.id.btn_switch));
		Service again = started(a, GoodsService.class);
		// No goods type, end province 370000 and 500 km give one result.
		TestSupport.waitUntil(() -> "搜索到1个货源，可点击查看".equals(notice(again)));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void settingsAreCheckedSavedAndShownAgain() {
		SetGoodsActivity a = Robolectric.buildActivity(SetGoodsActivity.class).setup().get();
		// An empty range is rejected before anything is saved.
		assertEquals("请输入正确的搜索范围，以千米为单位", toast(a, R.id.btn_right));
		type(a, R.id.et_distance, "50");
		type(a, R.id.et_pl, "0");
		// A frequency of 0 minutes is rejected as well.
		assertEquals("请输入正确的搜索频率，以分钟为单位", toast(a, R.id.btn_switch));
		type(a, R.id.et_pl, "10");
		// Without login the switch refuses: IsOpen stays empty and no service starts.
		assertEquals("对不起，您未登录", toast(a, R.id.btn_switch));
		assertEquals("", Common.getStringFromPre(a, "setGoods", "IsOpen"));
		assertNull(shadowOf(a).getNextStartedService());
		// Saving needs no login and keeps the valid range and frequency.
		assertEquals("恭喜您，保存成功", toast(a, R.id.btn_right));

		SetGoodsActivity again = Robolectric.buildActivity(SetGoodsActivity.class).setup().get();
		// A new settings screen reads the saved values back into its fields.
		assertEquals("50", text(again, R.id.et_distance));
		assertEquals("10", text(again, R.id.et_pl));
	}
}
