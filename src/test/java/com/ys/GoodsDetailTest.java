/*
 * Opens a goods detail the way the goods list does. open searches a list screen by keyword, clicks
 * a row, builds the detail from the intent the list started and waits for the title to load. Other
 * detail tests reuse it. A visitor sees masked numbers and gets a popup from the call icon; after
 * GoodsListTest.login the same screen shows the full number, and confirming the call dials it as a
 * tel: URI.
 */
package com.ys;

import static com.ys.GoodsListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.elmerix.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoodsDetailTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	/** Searches a list screen by keyword and opens the detail of row {@code row} as the list does. */
	static <T extends Activity> T open(Class<? extends Activity> listScreen, int listId, String keyword, int rows, int row,
			Class<T> detail, int titleId) {
		Activity a = Robolectric.buildActivity(listScreen).setup().get();
		ListView list = GoodsListTest.list(a, listId);
		GoodsListTest.type(a, R.id.et_keyword, keyword);
		GoodsListTest.search(a, list, rows);
		// Position 0 is the XListView header, so row 1 is the first data row.
		list.performItemClick(null, row, 0);
		// The detail is built from the exact intent the list fired, so it gets the list's id and
		// flags.
		T d = Robolectric.buildActivity(detail, shadowOf(a).getNextStartedActivity()).setup().get();
		// Detail fields load in the background; a non-empty title means the answer has been shown.
		TestSupport.waitUntil(() -> text(d, titleId).length() > 0);
		return d;
	}

	static Activity open(String keyword) {
		// The keyword must match exactly one goods row, and that row is opened.
		return open(com.ys.goods.GoodsListActivity.class, R.id.listview_goods, keyword, 1, 1,
				com.ys.goods.GoodsDetailActivity.class, R.id.et_goodsname);
	}

	@Test
	public void showsTheChosenGoodsMaskedForVisitorsAndCallableForMembers() {
		Activity d = open("甲醇");
		assertEquals("液体化工", text(d, R.id.et_goodstype));
		assertEquals("第3类 易燃液体", text(d, R.id.et_wxtype));
		assertEquals("整车", text(d, R.id.et_typeid));
		assertEquals("江苏省南京市江宁区", text(d, R.id.et_startplace));
		assertEquals("山东省青岛市黄岛区", text(d, R.id.et_endplace));
		assertEquals("30吨", text(d, R.id.et_weighorcounts));
		assertEquals("王建国", text(d, R.id.et_lxr));
		assertEquals("139****1234", text(d, R.id.et_mobilenumber));
		d.findViewById(R.id.imgBtn_call).performClick();
		// A visitor's call icon shows a popup window instead of the dial dialog.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		GoodsListTest.login();
		d = open("液碱");
		assertEquals("液碱(32%)", text(d, R.id.et_goodsname));
		assertEquals("13853301122", text(d, R.id.et_mobilenumber));
		d.findViewById(R.id.imgBtn_call).performClick();
		assertEquals("tel:13853301122", GoodsListTest.dial(d).getDataString());
	}
}
