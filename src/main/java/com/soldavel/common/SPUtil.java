/*
 * Single-instance enum over the private SharedPreferences file "soldavel". Each getter reads a
 * string under a fixed lowercase key and returns "0" when that key was never written. Each setter
 * writes and commits. setIfCommand stores an int under "ifcommand". username, cid and cphone have
 * setters only.
 */
package com.soldavel.common;

import android.content.Context;
import android.content.SharedPreferences;

public enum SPUtil {
	instance;

	/**
	 * The preferences are looked up on each call, so the enum never holds a Context.
	 */
	private SharedPreferences sp(Context context) {
		return context.getSharedPreferences("soldavel", Context.MODE_PRIVATE);
	}

	private String get(Context context, String key) {
		// The default "0" is one of the values that StringUtils.ifNull treats as missing.
		return sp(context).getString(key, "0");
	}

	private void set(Context context, String key, String value) {
		// commit writes before returning, so the value is saved once a setter returns.
		sp(context).edit().putString(key, value).commit();
	}

	public void setIfCommand(Context context, int value) {
		// Stored as an int, so reading this key with getString would fail.
		sp(context).edit().putInt("ifcommand", value).commit();
	}

	public String getUid(Context context) {
		return get(context, "uid");
	}

	public void setUid(Context context, String value) {
		set(context, "uid", value);
	}

	public String getUserId3(Context context) {
		return get(context, "userid3");
	}

	public void setUserId3(Context context, String value) {
		set(context, "userid3", value);
	}

	public String getUserCname(Context context) {
		return get(context, "usercname");
	}

	public void setUserCname(Context context, String value) {
		set(context, "usercname", value);
	}

	public String getUsermoney(Context context) {
		return get(context, "usermoney");
	}

	public void setUsermoney(Context context, String value) {
		set(context, "usermoney", value);
	}

	public String getUserhead(Context context) {
		return get(context, "userhead");
	}

	public void setUserhead(Context context, String value) {
		set(context, "userhead", value);
	}

	public String getUserphone(Context context) {
		return get(context, "userphone");
	}

	public void setUserphone(Context context, String value) {
		set(context, "userphone", value);
	}

	public String getUsersex(Context context) {
		return get(context, "usersex");
	}

	public void setUsersex(Context context, String value) {
		set(context, "usersex", value);
	}

	public String getUserAdd(Context context) {
		return get(context, "useradd");
	}

	public void setUserAdd(Context context, String value) {
		set(context, "useradd", value);
	}

	/**
	 * Like every value here, service time is kept as text, and no format is checked.
	 */
	public String getServiceTime(Context context) {
		return get(context, "servicetime");
	}

	public void setServiceTime(Context context, String value) {
		set(context, "servicetime", value);
	}

	public String getDisplayOid(Context context) {
		return get(context, "displayoid");
	}

	public void setDisplayOid(Context context, String value) {
		set(context, "displayoid", value);
	}

	public String getDisplayMoney(Context context) {
		return get(context, "displaymoney");
	}

	public void setDisplayMoney(Context context, String value) {
		set(context, "displaymoney", value);
	}

	public void setUsername(Context context, String value) {
		set(context, "username", value);
	}

	public void setCid(Context context, String value) {
		set(context, "cid", value);
	}

	public void setCphone(Context context, String value) {
		set(context, "cphone", value);
	}
}
