/*
 * Lazily created singleton whose pushActivity appends activities, in the order they are pushed, to
 * a static Stack that every caller shares.
 */
package com.ys.common;

import android.app.Activity;

import java.util.Stack;

/**
 * 界面管理：记录已打开的Activity
 */
public class ScreenManager {

	private static ScreenManager instance;
	private static Stack<Activity> activityStack = new Stack<Activity>();

	private ScreenManager() {
	}

	public static ScreenManager getScreenManager() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	/** 将Activity压入栈 */
	public void pushActivity(Activity activity) {
		activityStack.add(activity);
	}
}
