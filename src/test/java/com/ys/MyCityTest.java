/*
 * Tests the list of saved weather cities. Before each test, the bundled data is installed and a
 * default city code is stored. Three cities are then chosen on the weather screen and saved with
 * its set-to-my-city button, and the list is opened for a result from the weather screen. The
 * tests tap or long-press rows and check the default city in the shared preferences, the result
 * handed back and the rows left.
 */
package com.ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.elmerix.R;
import com.ys.weather.ConstData;
import com.ys.weather.ListOfMyCity;
import com.ys.weather.WeatherActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyCityTest {

	private SharedPreferences cities;
	private WeatherActivity weather;
	private ListOfMyCity list;
	private IntentForResult opened;

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	/** After the start installs the bundled database: three cities added on the weather screen. */
	@Before
	public void savedCities() {
		DataSyncTest.start();
		cities = RuntimeEnvironment.getApplication().getSharedPreferences(ListOfMyCity.PREFERENCE_NAME, 0);
		// The default is stored before the weather screen is built, so the screen starts from that
		// city.
		cities.edit().putString("DefaultCity", "101010100").commit();
		weather = Robolectric.buildActivity(WeatherActivity.class).setup().get();
		ArrayList<View> set = new ArrayList<>();
		// The set-to-my-city button is found by its text, and the first view with that text is
		// clicked for each city.
		weather.getWindow().getDecorView().findViewsWithText(set, weather.getString(R.string.set_to_mycity), View.FIND_VIEWS_WITH_TEXT);
		for (String city : new String[] {"南京", "上海", "唐山"}) {
			weather.findViewById(R.id.btn_city).performClick();
			// The city dialog lists ConstData.city in order, so the city's index there is the item
			// clicked.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(ConstData.city).indexOf(city));
			assertEquals(city, LoginTest.text(weather, R.id.curr_city));
			set.get(0).performClick();
		}
		weather.findViewById(R.id.btn_mycity).performClick();
		// The list is opened for a result and kept in opened, so the result can be handed back to
		// the weather screen.
		opened = shadowOf(weather).getNextStartedActivityForResult();
		list = Robolectric.buildActivity(ListOfMyCity.class, opened.intent).setup().get();
		assertEquals("我的城市", LoginTest.text(list, R.id.tv_title));
		assertEquals(3, listView().getCount());
	}

	@Test
	public void tappedCityBecomesDefaultAndGoesBackToWeather() {
		tap("南京");
		assertTrue(list.isFinishing());
		assertEquals("101190101", cities.getString("DefaultCity", ""));
		Intent result = shadowOf(list).getResultIntent();
		// Handing the list's result to the weather screen, as a return would, makes it show the
		// new default's code.
		shadowOf(weather).receiveResult(opened.intent, shadowOf(list).getResultCode(), result);
		assertEquals("101190101", LoginTest.text(weather, R.id.curr_city));
	}

	@Test
	public void cityWithoutWeatherCodeReturnsNoCode() {
		tap("唐山");
		// The city has no weather code, so the list returns code 8 without a "city_code" extra and
		// the default stays.
		assertEquals(8, shadowOf(list).getResultCode());
		assertFalse(shadowOf(list).getResultIntent().hasExtra("city_code"));
		assertEquals("101010100", cities.getString("DefaultCity", ""));
	}

	@Test
	public void longPressMakesDefaultOrDeletes() {
		press("上海", AlertDialog.BUTTON_NEGATIVE);
		// The negative button makes the city the default and leaves the list open.
		assertEquals("101020100", cities.getString("DefaultCity", ""));
		assertFalse(list.isFinishing());
		press("南京", AlertDialog.BUTTON_POSITIVE);
		// The positive button deletes the city: its saved key is removed and the list drops to two
		// rows.
		assertFalse(cities.contains("MyCitys1"));
		assertEquals(2, listView().getCount());
		assertEquals(-1, position("南京"));
	}

	private ListView listView() {
		return (ListView) list.findViewById(R.id.listview_weathercity);
	}

	private int position(String city) {
		for (int i = 0; i < listView().getCount(); i++) {
			if (city.equals(listView().getItemAtPosition(i))) {
				return i;
			}
		}
		// -1 when no row shows the city.
		return -1;
	}

	private void tap(String city) {
		int i = position(city);
		listView().performItemClick(null, i, i);
	}

	/** A finger held on the city's row past the long-press time, then lifted. */
	private void press(String city, int button) {
		// Idling first lets the list lay out its rows before a child is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		int i = position(city);
		// Children are numbered from the first visible row, so the position is shifted by it.
		View row = listView().getChildAt(i - listView().getFirstVisiblePosition());
		float x = row.getLeft() + 5;
		float y = row.getTop() + 5;
		long t = SystemClock.uptimeMillis();
		listView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The clock is moved past the tap and long-press timeouts plus 100 ms, so the long-press
		// fires before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		listView().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list.isFinishing());
		// The dialog is looked up under the row's position as its id.
		AlertDialog dialog = (AlertDialog) shadowOf(list).getDialogById(i);
		assertEquals("请选择要执行的动作", shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
