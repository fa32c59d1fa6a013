/*
 * Holds static fields for app version, download status, download URL and app name, shared through
 * the class.
 */
package com.soldavel.api;

public class URLS {
	public static int appVersion, downStatus;
	public static String downUrl, appName;
}
