/*
 * Adds a service address. The form's three fields are checked for emptiness in order. When online,
 * saveData posts the stored uid, the oid from the intent, and the name, phone and address. Both a
 * successful save and the back button end in back(). back() opens ServiceAddActivity before
 * finishing only when no order id came with the intent, and otherwise simply returns to the
 * opener.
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
 * 添加地址
 */
public class SetaddressActivity extends Activity {
	private ImageView iv_back;
	private TextView tv_save;
	private EditText et_name, et_phone, et_add;
	private AppContext appContext;
	private ProgressDialog dialog;
	/**
	 * oid is read once from the intent and is null when the starter passed no "oid" extra; name,
	 * phone and add are captured at click time and read by the background task.
	 */
	private String oid, name, phone, add;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setaddress);
		appContext = (AppContext) getApplication();
		appContext.addActivity(this);
		oid = getIntent().getStringExtra("oid");
		initView();
	}

	private void initView() {
		dialog = new ProgressDialog(this);
		et_name = (EditText) findViewById(R.id.et_name);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_add = (EditText) findViewById(R.id.et_add);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_save = (TextView) findViewById(R.id.tv_save);
		iv_back.setOnClickListener(listener);
		tv_save.setOnClickListener(listener);
	}

	/**
	 * When StringUtils.isEmpty judges oid empty, ServiceAddActivity is started before this screen
	 * finishes; with an oid, finishing alone returns to the screen that opened it.
	 */
	private void back() {
		if (StringUtils.isEmpty(oid)) {
			startActivity(new Intent(this, ServiceAddActivity.class));
		}
		finish();
	}

	OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				back();
				break;
			// Checks run in order (name, phone, address, network), and the first failure shows its
			// message and stops; the phone's format is not checked here.
			case R.id.tv_save:
				name = et_name.getText().toString();
				phone = et_phone.getText().toString();
				add = et_add.getText().toString();
				if (StringUtils.isEmpty(name)) {
					StringUtils.showDialog("姓名不能为空", SetaddressActivity.this);
				} else if (StringUtils.isEmpty(phone)) {
					StringUtils.showDialog("手机号不能为空", SetaddressActivity.this);
				} else if (StringUtils.isEmpty(add)) {
					StringUtils.showDialog("地址不能为空", SetaddressActivity.this);
				} else if (appContext.isNetworkConnected()) {
					new saveData().execute("http://api.example/c_addr/addAddr");
				} else {
					StringUtils.showDialog("无网络", SetaddressActivity.this);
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
			// The uid is read from SPUtil on the background thread, at the moment the request is
			// built.
			param.put("uid", SPUtil.instance.getUid(SetaddressActivity.this));
			param.put("oid", oid);
			param.put("uname", name);
			param.put("uphone", phone);
			param.put("address", add);
			String result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null && !result.equals("err") && !result.equals("")) {
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					if (value) {
						// A successful save takes the same exit path as the back button.
						back();
					} else {
						StringUtils.showDialog("" + errMsg, SetaddressActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", SetaddressActivity.this);
				}
			} else {
				StringUtils.showDialog("连接服务器失败", SetaddressActivity.this);
			}
			// Runs after every branch, because parse errors are caught above.
			dialog.dismiss();
		}
	}
}
