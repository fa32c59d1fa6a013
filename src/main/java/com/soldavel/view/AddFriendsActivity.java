/*
 * Lets the user add a family contact by name and phone and sends it to the server. Tapping save
 * reads both fields into the activity's name and phone, checks them, and starts saveData. Its
 * background step posts them with the uid from SPUtil. On success it broadcasts the
 * com.soldavel.updatefriends action and closes; otherwise it shows the server's message or a parse
 * error. The progress dialog is created in initView and is shown and dismissed by the task.
 */
package com.soldavel.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.SPUtil;
import com.soldavel.common.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加亲人
 * 
 */
public class AddFriendsActivity extends Activity {
	private ImageView iv_back;
	private TextView tv_save;
	private EditText et_name, et_phone;
	private AppContext appContext;
	/**
	 * Written by the save click before the task runs and read by doInBackground on the worker
	 * thread, so they hold the values from the moment of the tap.
	 */
	private String name, phone;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addfriends);
		appContext = (AppContext) getApplication();
		appContext.addActivity(this);
		initView();
	}

	private void initView() {
		dialog = new ProgressDialog(this);
		et_name = (EditText) findViewById(R.id.et_name);
		et_phone = (EditText) findViewById(R.id.et_phone);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_save = (TextView) findViewById(R.id.tv_save);
		iv_back.setOnClickListener(listener);
		tv_save.setOnClickListener(listener);
	}

	OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.tv_save:
				name = et_name.getText().toString();
				phone = et_phone.getText().toString();
				// Only the exact empty string is rejected, so input made of spaces passes. Name is
				// checked before phone, so when both are empty only the name message appears.
				if ("".equals(name)) {
					StringUtils.showDialog("姓名不能为空", AddFriendsActivity.this);
				} else if ("".equals(phone)) {
					StringUtils.showDialog("手机号不能为空",
							AddFriendsActivity.this);
				} else {
					if (appContext.isNetworkConnected()) {
						new saveData().execute("http://api.homecare.example/c_book/setRecommend");
					} else {
						StringUtils.showDialog("无网络！",AddFriendsActivity.this);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	class saveData extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("保存中...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(AddFriendsActivity.this));
			param.put("rname",name);
			param.put("rphone", phone);
			String result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Null, the "err" marker and an empty string all count as a connection failure, and
			// each path still reaches dialog.dismiss below.
			if (result == null || result.equals("err") || result.equals("")) {
				StringUtils.showDialog("连接服务器失败", AddFriendsActivity.this);
			} else {
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					if (value) {
						// The broadcast carries only the action with no extras, and it is sent
						// before finish() closes this screen.
						Intent intent=new Intent("com.soldavel.updatefriends");
						sendBroadcast(intent);
						finish();
					} else {
						StringUtils.showDialog("" + errMsg,
								AddFriendsActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", AddFriendsActivity.this);
				}
			}
			dialog.dismiss();
		}
	}
}
