/*
 * Wraps the telephony service to read the device's own line number. getNativePhoneNumber turns
 * both a null result and any exception, such as a missing permission, into an empty string, so
 * callers never get null.
 */
package com.ys.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM卡信息
 */
public class SIMCardInfo {

	private TelephonyManager telephonyManager;

	public SIMCardInfo(Context context) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** 本机号码，取不到时为空 */
	public String getNativePhoneNumber() {
		String number = null;
		try {
			number = telephonyManager.getLine1Number();
		} catch (Exception e) {
		}
		return number == null ? "" : number;
	}
}
