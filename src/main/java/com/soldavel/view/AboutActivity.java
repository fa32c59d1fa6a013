/*
 * Shows the app name and version and, on open, asks the server for the latest version data,
 * storing it in the shared static fields of URLS. The background task ifUpdate posts an empty
 * parameter map and parses the JSON reply on the UI thread. It fills URLS.downUrl, appName,
 * appVersion and downStatus, and tapping the update row hands those fields to UpdateManager. The
 * update row therefore depends on the check in initView having finished, since otherwise
 * UpdateManager receives whatever URLS held before.
 */
package com.soldavel.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.api.URLS;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.PhoneData;
import com.soldavel.common.StringUtils;
import com.soldavel.common.UpdateManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于
 * 
 */
public class AboutActivity extends Activity {
	private ImageView iv_back;
	private TextView tv_name, tv_logo;
	private LinearLayout ll_update;
	private AppContext appContext;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		appContext = (AppContext) getApplication();
		appContext.addActivity(this);
		initView();
	}

	private void initView() {
		// The dialog must exist before the task starts, because onPreExecute shows it and
		// onPostExecute dismisses it.
		dialog = new ProgressDialog(this);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_logo = (TextView) findViewById(R.id.tv_logo);
		ll_update = (LinearLayout) findViewById(R.id.ll_update);
		tv_name.setText("乐居服务" + PhoneData.SOFT_VER);
		tv_logo.setText(PhoneData.SOFT_VER);
		iv_back.setOnClickListener(listener);
		ll_update.setOnClickListener(listener);
		// 版本检测
		if (appContext.isNetworkConnected()) {
			new ifUpdate().execute("http://api.homecare.example/c_version/backversion");
		} else {
			StringUtils.showDialog("无网络", AboutActivity.this);
		}
	}

	OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.ll_update:
				ifUpdate();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 版本更新
	 */
	private void ifUpdate() {
		// Constructed only for its effect and not kept; the arguments are read from URLS at the
		// moment of the tap.
		new UpdateManager(this, URLS.appVersion, URLS.downUrl, URLS.appName,
				URLS.downStatus);
	}

	/**
	 * 获取系统版本信息
	 * 
	 */
	class ifUpdate extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("正在加载...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> param = new HashMap<String, String>();
			String result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty reply or the "err" marker from HttpUtils skips parsing with no dialog, and
			// the progress dialog is still dismissed below.
			if (!"".equals(result) && !"err".equals(result)) {
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					if (value) {
						JSONObject obj = object.getJSONObject("obj");
						URLS.downUrl = obj.getString("url");// 下载地址
						URLS.appName = obj.getString("name");// 应用名
						URLS.appVersion = obj.getInt("aversion");// 版本号
						URLS.downStatus = obj.getInt("isforce");// 是否强制更新
					} else {
						StringUtils.showDialog("" + errMsg, AboutActivity.this);
						// A refusal from the server shows its message and then closes the About
						// screen.
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", AboutActivity.this);
				}
			}
			dialog.dismiss();
		}
	}
}
