/*
 * Tests track playback. Check-ins made in SetTrackActivity are searched by plate and date range in
 * TrackPlayActivity, which draws them as a RunLineOverlay line plus OverItemT markers. Searches
 * are refused for guests and for date spans over three days. MapSupport.setUp runs before every
 * test.
 */
package com.ys;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.elmerix.R;

import java.util.Calendar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackPlayTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Before
	public void setUp() {
		MapSupport.setUp();
	}

	/** Picks a day in the DatePicker dialog that tapping field opens. */
	private static void pickDate(TrackPlayActivity play, int field, Calendar day) {
		// Tapping the date field opens the DatePickerDialog; the wait covers the dialog appearing
		// after later main-looper work.
		play.findViewById(field).performClick();
		TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based like Calendar.MONTH, so Calendar.DECEMBER is passed straight
		// through.
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// %tF gives yyyy-MM-dd, e.g. 2026-12-30; the field showing that exact text proves the
		// dialog's callback wrote it.
		String shown = String.format("%tF", day);
		TestSupport.waitUntil(() -> shown.equals(MapSupport.text(play, field)));
	}

	private static void pickDate(TrackPlayActivity play, int field, int year, int month, int day) {
		// Only the date is set; getInstance keeps the current time of day, which %tF ignores.
		Calendar c = Calendar.getInstance();
		c.set(year, month, day);
		pickDate(play, field, c);
	}

	/**
	 * Returns the first overlay of the wanted class, or null when the map has none.
	 */
	private static <T> T overlay(TrackPlayActivity play, Class<T> cls) {
		for (Overlay o : ((MapView) play.findViewById(R.id.bmapsView)).getOverlays()) {
			if (cls.isInstance(o)) {
				return cls.cast(o);
			}
		}
		return null;
	}

	@Test
	public void playsBackOnePlatesCheckInsAsLineFromStartToEnd() throws Exception {
		TestSupport.login();
		SetTrackActivity set = Robolectric.buildActivity(SetTrackActivity.class).setup().get();
		// Two check-ins are for 浙B20001 and one is for another plate; only the first plate's two
		// may come back from the search.
		MapSupport.checkIn(set, "浙B20001", 30.27, 120.15);
		MapSupport.checkIn(set, "浙B20002", 30.30, 120.20);
		MapSupport.checkIn(set, "浙B20001", 30.31, 120.36);
		set.findViewById(R.id.btn_right).performClick();
		TrackPlayActivity play = MapSupport.started(set, TrackPlayActivity.class);
		assertEquals("浙B20001", MapSupport.text(play, R.id.et_licensenumber));

		Calendar from = Calendar.getInstance();
		// Yesterday through today covers check-ins made moments ago whatever the time of day.
		from.add(Calendar.DATE, -1);
		pickDate(play, R.id.et_datefrom, from);
		pickDate(play, R.id.et_dateto, Calendar.getInstance());
		play.findViewById(R.id.btn_search).performClick();
		TestSupport.waitUntil(() -> "共查询到2条数据".equals(ShadowToast.getTextOfLatestToast()));

		RunLineOverlay line = overlay(play, RunLineOverlay.class);
		assertEquals(2, line.getmList().size());
		// The first point is the first check-in's latitude and the last point is the third
		// check-in's longitude, both as degrees times 1e6 truncated, so the line runs from start
		// to end in check-in order.
		assertEquals((int) (30.27 * 1e6), line.getmList().get(0).getLatitudeE6());
		assertEquals((int) (120.36 * 1e6), line.getmList().get(1).getLongitudeE6());
		// One marker item per returned check-in, so two.
		assertEquals(2, overlay(play, TrackPlayActivity.OverItemT.class).size());
	}

	@Test
	public void refusesGuestsAndRangesOverThreeDaysAcrossMonthAndYearEnds() throws Exception {
		// No login has happened yet, so the search is refused before any request.
		TrackPlayActivity play = Robolectric.buildActivity(TrackPlayActivity.class,
				new Intent().putExtra("LicenseNumber", "浙B29999")).setup().get();
		play.findViewById(R.id.btn_search).performClick();
		assertEquals("对不起，请先登录", ShadowToast.getTextOfLatestToast());

		TestSupport.login();
		// November 1 to December 2 spans over three days, so the search is refused.
		pickDate(play, R.id.et_datefrom, 2026, Calendar.NOVEMBER, 1);
		pickDate(play, R.id.et_dateto, 2026, Calendar.DECEMBER, 2);
		play.findViewById(R.id.btn_search).performClick();
		assertEquals("时间跨度不能大于3天", ShadowToast.getTextOfLatestToast());
		// December 30 to January 2 crosses the year end in three days, so the search runs and the
		// server finds no rows for 浙B29999.
		pickDate(play, R.id.et_datefrom, 2026, Calendar.DECEMBER, 30);
		pickDate(play, R.id.et_dateto, 2027, Calendar.JANUARY, 2);
		play.findViewById(R.id.btn_search).performClick();
		TestSupport.waitUntil(() -> "共查询到0条数据".equals(ShadowToast.getTextOfLatestToast()));
	}
}
