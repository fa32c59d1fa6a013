/*
 * Static holder for device and app details: a UUID field, the version string filled by AppContext,
 * the device model, and the application context that getid3 uses.
 */
package com.soldavel.common;

import android.content.Context;
import android.os.Build;

public class PhoneData {
	public static String PHONE_UUID;
	public static String SOFT_VER = "";
	public static String PHONE_NAME = Build.MODEL;
	public static Context context;

	public static String getDeviceSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Reads "userid3" through SPUtil with the stored context, so AppContext must have set context
	 * first. It returns "0" when nothing has been stored.
	 */
	public static String getid3() {
		return SPUtil.instance.getUserId3(context);
	}
}
