/*
 * Splash screen that records the screen size and device id, creates a random id3 on first run, and
 * then routes the user. A stored uid of "0" leads to LoginActivity after two seconds. Any other
 * uid makes getData POST device details to the splash endpoint, and a successful reply opens
 * MainActivity. Both routes call finish, so back navigation skips this screen.
 */
package com.soldavel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.PhoneData;
import com.soldavel.common.SPUtil;
import com.soldavel.common.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomActivity extends Activity {
	TelephonyManager tm;
	private AppContext context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcom);
		context = (AppContext) getApplication();
		tm = (TelephonyManager) getBaseContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		setPhoneMetrics();
		// A stored id3 of "0" is read as "not yet created", so a new one is generated only on
		// first run.
		if (SPUtil.instance.getUserId3(WelcomActivity.this).equals("0")) {
			setUserId3();
		}

		// 未登录时延时进入登录页
		if (SPUtil.instance.getUid(this).equals("0")) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					Intent intent = new Intent(WelcomActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}, 2000);
		} else {
			// Without a network, only a dialog is shown, and the activity stays on the splash
			// screen.
			if (context.isNetworkConnected()) {
				new getData().execute("http://api.shopapp.example/c_splash/getSplashScreen");
			} else {
				StringUtils.showDialog("无网络", WelcomActivity.this);
			}
		}

	}
	

	/**
	 * Joins the current milliseconds and a random number from 0 to 9999999 with no padding. For
	 * example, time 123456 and x 789 give "123456789".
	 */
	private void setUserId3() {
		Random ran = new Random();
		long time = System.currentTimeMillis();
		int x = ran.nextInt(10000000);
		SPUtil.instance.setUserId3(this,
				String.valueOf(time) + String.valueOf(x));
	}

	private void setPhoneMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// 屏幕宽度
		context.Xmetrics = metrics.widthPixels;
		// 屏幕高度
		context.Ymetrics = metrics.heightPixels;
		// Set in onCreate before getData is started, so doInBackground reads the device id already
		// filled in.
		PhoneData.PHONE_UUID = tm.getDeviceId();
	}

	class getData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			Map<String, String> param = new HashMap<String, String>();
			param.put("phonecode", PhoneData.PHONE_UUID);
			param.put("sysversion", PhoneData.getDeviceSystemVersion());
			param.put("appversion", PhoneData.SOFT_VER);
			param.put("phonebrand", PhoneData.PHONE_NAME);
			param.put("id3", PhoneData.getid3());
			// The uid sent is always "0" here, whatever value is stored.
			param.put("uid", "0");
			result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null || result.equals("err") || result.equals("")) {
				StringUtils.showDialog("连接服务器失败", WelcomActivity.this);
			} else {
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					// Only a true success flag leads to MainActivity. Otherwise, the server's msg
					// is shown, and the activity stays open.
					if (value) {
						Intent intent = new Intent(WelcomActivity.this,
								MainActivity.class);
						startActivity(intent);
						finish();
					} else {
						StringUtils.showDialog(errMsg, WelcomActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析失败", WelcomActivity.this);
				}
			}

		}
	}

}
