/*
 * Checks StorageListActivity and StorageDetailActivity for a guest, who opens the list from the
 * more tab, and a member, who opens it from home item 6. The guest sees masked mobile numbers and
 * the service popup on calling. A page requested without the server gives an error toast, and a
 * later pullDown reaches the twelfth row. Searches first filter by storage type through
 * CommonTypeModel. Then the type is cleared and a place typed straight into a text field is
 * combined with a keyword. The member sees full numbers and a call confirmation on both list and
 * detail.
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
import com.ys.storage.StorageDetailActivity;
import com.ys.storage.StorageListActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Test
	public void guestPagesSearchesAndOpensDetails() throws Exception {
		ActivityController<StorageListActivity> c = fromMore(R.id.storage, StorageListActivity.class);
		StorageListActivity list = c.get();
		assertEquals(10, rows(list, R.id.tv_storage_title).size());
		assertEquals("[危化品仓库]", rows(list, R.id.tv_storage_type).get(0));
		assertEquals("南京化学工业园", rows(list, R.id.tv_storage_path).get(0));
		assertEquals("[139****1111]", rows(list, R.id.tv_storage_mobile).get(0));
		// The failed page shows the query-error toast, and the list still pages afterwards.
		LoginTest.withoutServer(() -> more(list));
		assertTrue(ShadowToast.showedToast("查询数据出错"));
		pullDown(list);
		assertEquals("淄博临淄化工堆场", rows(list, R.id.tv_storage_title).get(11));
		more(list);
		assertTrue(ShadowToast.showedToast("没有更多数据"));
		callRow(list, 0);
		assertEquals("4006001234", vipPopup());

		Intent first = tap(list, 0);
		assertEquals("storage", first.getStringExtra("type"));
		assertEquals("30001", first.getStringExtra("id"));
		StorageDetailActivity d = open(first, StorageDetailActivity.class).get();
		assertEquals("南京化工园甲类危化品仓库出租", text(d, R.id.et_title));
		assertEquals("南京化学工业园", text(d, R.id.et_model));
		assertEquals("3000平方米", text(d, R.id.et_amount));
		assertEquals("王经理", text(d, R.id.et_lxr));
		assertEquals("139****1111", text(d, R.id.et_mobile));
		assertEquals("甲类仓库，消防验收合格，24小时监控。", text(d, R.id.et_description).trim());
		d.findViewById(R.id.imgBtn_call).performClick();
		assertEquals("4006001234", vipPopup());
		// Row 11 came in with pullDown, so its detail is checked by its edit date.
		d = open(tap(list, 11), StorageDetailActivity.class).get();
		assertEquals("2013-05-27 09:00:00", text(d, R.id.et_editdate));
		assertNull(tapAfterFailedSearch(list));

		pick(c, R.id.et_cklx, CommonTypeActivity.class, "storageType", () -> {
			CommonTypeModel.StorageTypeName = "储罐";
			CommonTypeModel.StorageTypeId = "603";
		});
		search(list, "");
		assertEquals(Arrays.asList("镇海港区储罐出租", "惠州大亚湾液化气储罐", "张家港保税区储罐"), rows(list, R.id.tv_storage_title));
		// Setting StorageTypeName to null through pick takes the type filter off again.
		pick(c, R.id.et_cklx, CommonTypeActivity.class, "storageType", () -> CommonTypeModel.StorageTypeName = null);
		((android.widget.TextView) list.findViewById(R.id.et_ckwz)).setText("山东");
		search(list, "堆场");
		assertEquals(Arrays.asList("青岛黄岛港区堆场", "淄博临淄化工堆场"), rows(list, R.id.tv_storage_title));
		// A keyword that matches nothing empties the list.
		search(list, "无此仓库");
		assertEquals(Collections.emptyList(), rows(list, R.id.tv_storage_title));
	}

	@Test
	public void memberSeesAndCallsNumbers() throws Exception {
		TestSupport.login();
		StorageListActivity list = fromHome(6, StorageListActivity.class).get();
		callRow(list, 1);
		// A member gets a call confirmation carrying the full number instead of the service popup.
		assertEquals("13757411111", confirmCall(list));
		StorageDetailActivity d = open(tap(list, 2), StorageDetailActivity.class).get();
		assertEquals("13910011111", text(d, R.id.et_mobile));
		d.findViewById(R.id.imgBtn_call).performClick();
		assertEquals("13910011111", confirmCall(d));
	}
}
