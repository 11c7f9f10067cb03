/*
 * Drives the app's list screens the way a user would, for the tests that share one list layout.
 * fromHome and fromMore build a launcher screen, click an entry and hand the captured intent to
 * open, which builds the target screen and calls settle. Every later step (paging, pulling,
 * searching, tapping) ends in settle or a looper idle, so its request has finished before the
 * caller checks rows. All list steps find the list by the one id listview_storage and treat
 * adapter position 0 as the header, so data row i sits at position i + 1.
 */
package com.ys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmerix.R;
import com.ys.activity.CopyOfTabHomeActivity;
import com.ys.activity.TabMoreActivity;
import com.ys.common.XListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Steps the company, storage, sell, trade and quote tests share: open, wait, page, pick, tap, call. */
final class ListSteps {

	private ListSteps() {
	}

	/** Taps the home grid's item and starts the screen it asks for. */
	static <T extends Activity> ActivityController<T> fromHome(int item, Class<T> cls) {
		CopyOfTabHomeActivity home = Robolectric.buildActivity(CopyOfTabHomeActivity.class).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		// The row's view is inflated fresh from the adapter, with no recycled view, only to serve
		// as the clicked view; position and id are both the item index.
		grid.performItemClick(grid.getAdapter().getView(item, null, grid), item, item);
		return open(shadowOf(home).getNextStartedActivity(), cls);
	}

	/** Taps a row of the More tab and starts the screen it asks for. */
	static <T extends Activity> ActivityController<T> fromMore(int row, Class<T> cls) {
		TabMoreActivity more = Robolectric.buildActivity(TabMoreActivity.class).setup().get();
		more.findViewById(row).performClick();
		return open(shadowOf(more).getNextStartedActivity(), cls);
	}

	/** Starts the screen the intent names (checked to be cls) and waits for its first answer. */
	static <T extends Activity> ActivityController<T> open(Intent intent, Class<T> cls) {
		// Fails here, before anything is built, when the clicked entry started a screen other than
		// cls.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, so the screen's first request has already been sent
		// when settle waits.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		settle();
		return c;
	}

	/** Runs what is posted and waits until the loading dialog of the last request is closed. */
	static void settle() {
		// Idling first runs the posted work that shows the dialog; without it the wait could pass
		// before any dialog exists. When no dialog was ever shown, the latest dialog is null, the
		// instanceof test is false and the wait ends at once.
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				|| !ShadowDialog.getLatestDialog().isShowing());
	}

	static XListView list(Activity a) {
		return (XListView) a.findViewById(R.id.listview_storage);
	}

	/** The text of view id in each row the list shows (its header row left out). */
	static List<String> rows(Activity a, int id) {
		XListView lv = list(a);
		// Unwrapping the header adapter leaves out the header and footer, so index 0 is the first
		// data row.
		ListAdapter rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			// getView with no recycled view inflates a new row for each index, so rows that are
			// not laid out on screen are read too.
			out.add(((TextView) rows.getView(i, null, lv).findViewById(id)).getText().toString());
		}
		return out;
	}

	/** Taps the list's footer (load more). */
	static void more(Activity a) {
		XListView lv = list(a);
		((HeaderViewListAdapter) lv.getAdapter()).getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
		settle();
	}

	/** Pulls the list down past its header's height and lets go (refresh). */
	static void pullDown(Activity a) {
		XListView lv = list(a);
		long t = SystemClock.uptimeMillis();
		// The finger lands at y 10 and moves to y 400, a drag of 390 pixels, which must exceed the
		// header's height for the release to count as a refresh; the move and the up follow at 50
		// and 100 ms.
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 400, 0));
		settle();
	}

	static void search(Activity a, String keyword) {
		((TextView) a.findViewById(R.id.et_keyword)).setText(keyword);
		a.findViewById(R.id.btn_search).performClick();
		settle();
	}

	/**
	 * Taps a filter field, checks the picker it opens and its "type" extra, does the picker's part
	 * (choice) and comes back to the list.
	 */
	static void pick(ActivityController<? extends Activity> c, int field, Class<?> picker, String type, Runnable choice) {
		c.get().findViewById(field).performClick();
		Intent asked = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(picker.getName(), asked.getComponent().getClassName());
		assertEquals(type, asked.getStringExtra("type"));
		choice.run();
		c.pause().resume();
	}

	/**
	 * Searches while the server cannot be reached, then a finger taps where the first row was
	 * drawn; returns the intent that starts, if any.
	 */
	static Intent tapAfterFailedSearch(Activity a) throws Exception {
		return tapAfterFailedSearch(a, list(a));
	}

	static Intent tapAfterFailedSearch(Activity a, ListView lv) throws Exception {
		// The first row's place is measured before the search. Child 0 is the header, and 2 pixels
		// above child 1's bottom still lies inside that row. A failed search may change the list,
		// so the tap goes where the row was, not where it is now.
		int y = lv.getChildAt(1).getBottom() - 2;
		// An empty keyword is searched while the server is unreachable, so the request fails.
		LoginTest.withoutServer(() -> search(a, ""));
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
		// Idling runs the click that the up event posted, so any started screen is recorded before
		// it is read; the result is null when the tap started nothing.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	/** Taps data row i (0 = first) and returns the intent it starts. */
	static Intent tap(Activity a, int i) {
		XListView lv = list(a);
		// The offset of one skips the header: i 0 clicks adapter position 1.
		lv.performItemClick(lv.getAdapter().getView(i + 1, null, lv), i + 1, i + 1);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Taps the call icon of data row i. */
	static void callRow(Activity a, int i) {
		XListView lv = list(a);
		// The row is inflated anew, so its call button is clicked without the row being on screen.
		lv.getAdapter().getView(i + 1, null, lv).findViewById(R.id.imgBtn_call).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The VIP popup's number once shown; its call button leads to the call question. */
	static String vipPopup() {
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Fails when no popup is showing.
		assertEquals(true, pop.isShowing());
		// The call button is clicked first and the popup closed after; the number is then read
		// from the content view that the popup still holds.
		pop.getContentView().findViewById(R.id.imgbtn_vipcall).performClick();
		pop.dismiss();
		return ((TextView) pop.getContentView().findViewById(R.id.tv_viptel)).getText().toString();
	}

	/** Answers the call question with yes; returns the number dialled. */
	static String confirmCall(Activity a) {
		Dialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The question must be the latest alert dialog, and its message is compared before the yes
		// button is pressed.
		assertEquals("确定要拨打电话吗？", shadowOf((android.app.AlertDialog) d).getMessage().toString());
		((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// For a call URI, the part after the scheme and colon is the number, so that part is
		// returned.
		return call.getData().getSchemeSpecificPart();
	}

}
