/*
 * Small helpers: empty checks, a one-button alert dialog, timestamp formatting, and the JSON
 * payload for a cart.
 */
package com.soldavel.common;

import android.app.AlertDialog;
import android.content.Context;

import com.soldavel.entity.Shopcar;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils {
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean ifNull(String str) {
		// Also treats "0" and "null" as missing. For example, an SPUtil value that was never
		// stored ("0") gives true.
		return isEmpty(str) || str.equals("0") || str.equals("null");
	}

	public static void showDialog(String msg, Context context) {
		new AlertDialog.Builder(context).setTitle("提示").setMessage(msg)
				.setPositiveButton("确定", null).show();
	}

	public static String LtoS(long ms) {
		// Formats with the device's default time zone and locale, so the same ms can print
		// different times on different devices.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(ms);
	}

	/**
	 * Produces {"uid":uid,"list":[{"pid":..,"count":..,"cid":..}]}, where cid is the Shopcar id.
	 * The array is attached before it is filled because org.json keeps a reference to it. A
	 * JSONException leaves whatever was built so far.
	 */
	public static String changeArrayDateToJson(List<Shopcar> items, String uid) {
		JSONObject json = new JSONObject();
		JSONArray list = new JSONArray();
		try {
			json.put("uid", uid);
			json.put("list", list);
			for (Shopcar s : items) {
				JSONObject item = new JSONObject();
				item.put("pid", s.getPid());
				item.put("count", s.getCount());
				item.put("cid", s.getId());
				list.put(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
