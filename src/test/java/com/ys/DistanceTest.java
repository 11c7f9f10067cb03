/*
 * Checks DistanceActivity's search-range screen. OK stores the typed kilometres in the static
 * LocationModel.distance and finishes. Opening the screen again shows the stored value. An empty
 * entry shows a toast, keeps the screen open and leaves the stored range unchanged.
 */
package com.ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.elmerix.R;
import com.ys.model.LocationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DistanceTest {

	/**
	 * Builds the screen, types the range and presses OK, returning the activity so the caller can
	 * check whether it finished.
	 */
	private static DistanceActivity enter(String km) {
		DistanceActivity d = Robolectric.buildActivity(DistanceActivity.class).setup().get();
		((EditText) d.findViewById(R.id.et_distance)).setText(km);
		d.findViewById(R.id.btn_ok).performClick();
		return d;
	}

	@Test
	public void keepsTypedRangeAndRefusesAnEmptyOne() {
		assertTrue(enter("30").isFinishing());
		assertEquals("30", LocationModel.distance);
		assertTrue(enter("8").isFinishing());
		assertEquals("8", LocationModel.distance);

		DistanceActivity again = Robolectric.buildActivity(DistanceActivity.class).setup().get();
		// The new screen shows "8" from the shared static, the last value accepted.
		assertEquals("8", MapSupport.text(again, R.id.et_distance));
		DistanceActivity empty = enter("");
		assertEquals("请输入搜索范围，单位千米", ShadowToast.getTextOfLatestToast());
		assertFalse(empty.isFinishing());
		assertEquals("8", LocationModel.distance);
	}
}
