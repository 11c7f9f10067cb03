// Stand-in for the map SDK, written for this project.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	/**
	 * The manager is ignored and true is always returned, where the SDK's version uses the manager
	 * to set up map support for the activity.
	 */
	protected boolean initMapActivity(BMapManager manager) {
		return true;
	}

	protected abstract boolean isRouteDisplayed();
}
