/*
 * Starts the given activity class from another activity with a plain explicit intent that carries
 * no extras or flags.
 */
package com.ys.common;

import android.app.Activity;
import android.content.Intent;

/**
 * 公共操作
 */
public class PublicOperation {

	/** 打开指定的Activity */
	public static void changeActivity(Activity activity, Class<?> cls) {
		Intent intent = new Intent(activity, cls);
		activity.startActivity(intent);
	}
}
