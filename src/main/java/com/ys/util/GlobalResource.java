/*
 * Holds process-wide mutable state in static fields: a run mode string, the logged-in user and two
 * fy strings. Every setter simply overwrites the shared value, and the getters return it.
 */
package com.ys.util;

import com.ys.model.LoginInfo;

public class GlobalResource {
	
	/**
	 * Only this field has a non-null default, so getRunMode returns "1" until setRunMode is
	 * called; the other three stay null until set.
	 */
	private static String runMode = "1";
	
	private static LoginInfo user = null;
	
	private static String fyno = null;
	
	private static String fyname = null;

	public static String getFyname() {
		return fyname;
	}

	public static void setFyname(String fyname) {
		GlobalResource.fyname = fyname;
	}

	public static String getFyno() {
		return fyno;
	}

	public static void setFyno(String fyno) {
		GlobalResource.fyno = fyno;
	}

	public static LoginInfo getUser() {
		return user;
	}

	public static void setUser(LoginInfo user) {
		GlobalResource.user = user;
	}

	public static String getRunMode() {
		return runMode;
	}

	public static void setRunMode(String runMode) {
		GlobalResource.runMode = runMode;
	}
}
