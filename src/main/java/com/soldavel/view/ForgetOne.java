/*
 * Runs a two-step password reset inside one activity: the first layout takes a phone number and an
 * SMS code, the second takes the new password twice. The get-code button checks the phone and,
 * when online, starts getCode to request a code. The step-one save button checks only that phone
 * and code are filled, then swaps in the second layout without a server call. The second save
 * posts phone, code and the new password through saveData. The fields phone and code carry step
 * one's input into that final request, and one click listener serves the buttons of both layouts.
 */
package com.soldavel.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码：第一步验证手机，第二步设置新密码
 */
public class ForgetOne extends Activity {
	/**
	 * et_newpwd and et_repwd stay null until initStepTwo runs; the listener reads them only for
	 * tv_forget_save, which exists only on the step-two layout.
	 */
	private EditText et_forget_phone, et_forget_code, et_newpwd, et_repwd;
	private AppContext appContext;
	/**
	 * Only saveData shows this dialog; getCode runs with no progress indicator.
	 */
	private ProgressDialog dialog;
	/**
	 * Written on the main thread by checkPhone and the listener, then read by the tasks'
	 * doInBackground, so each request sends the values captured by the click that started it.
	 */
	private String phone, code, newpwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_step_one);
		appContext = (AppContext) getApplication();
		appContext.addActivity(this);
		dialog = new ProgressDialog(this);
		et_forget_phone = (EditText) findViewById(R.id.et_forget_phone);
		et_forget_code = (EditText) findViewById(R.id.et_forget_code);
		// iv_back exists on both layouts, so initStepTwo binds it again after the content view is
		// replaced.
		findViewById(R.id.iv_back).setOnClickListener(listener);
		findViewById(R.id.btn_forget_getcode).setOnClickListener(listener);
		findViewById(R.id.tv_save).setOnClickListener(listener);
	}

	/**
	 * setContentView discards the step-one views, so every click listener must be attached again
	 * to the new views. The phone and code strings survive because they were already copied into
	 * fields.
	 */
	private void initStepTwo() {
		setContentView(R.layout.forget_step_two);
		et_newpwd = (EditText) findViewById(R.id.et_newpwd);
		et_repwd = (EditText) findViewById(R.id.et_repwd);
		findViewById(R.id.iv_back).setOnClickListener(listener);
		findViewById(R.id.tv_forget_save).setOnClickListener(listener);
	}

	/**
	 * Stores the phone as a side effect and checks only emptiness and a lower bound on length: a
	 * 7-character entry is refused, while any text of 11 or more characters passes, digits or not.
	 */
	private boolean checkPhone() {
		phone = et_forget_phone.getText().toString();
		if (StringUtils.isEmpty(phone)) {
			StringUtils.showDialog("手机号不能为空", this);
		} else if (phone.length() < 11) {
			StringUtils.showDialog("手机号格式错误", this);
		} else {
			return true;
		}
		return false;
	}

	/**
	 * One listener serves both layouts; each case runs only when a view with that id exists on the
	 * current screen.
	 */
	OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.btn_forget_getcode:
				if (checkPhone()) {
					if (appContext.isNetworkConnected()) {
						new getCode().execute("http://login-api.example/c_login/getMsg");
					} else {
						StringUtils.showDialog("无网络", ForgetOne.this);
					}
				}
				break;
			case R.id.tv_save:
				// The code is checked only for being non-empty here; the server sees it first when
				// saveData posts it with the new password.
				if (checkPhone()) {
					code = et_forget_code.getText().toString();
					if (StringUtils.isEmpty(code)) {
						StringUtils.showDialog("验证码不能为空", ForgetOne.this);
					} else {
						initStepTwo();
					}
				}
				break;
			case R.id.tv_forget_save:
				// Checks run in order (empty password, empty repeat, mismatch, then network), and
				// the first failure shows its message and stops.
				newpwd = et_newpwd.getText().toString();
				String repwd = et_repwd.getText().toString();
				if (StringUtils.isEmpty(newpwd)) {
					StringUtils.showDialog("密码不能为空", ForgetOne.this);
				} else if (StringUtils.isEmpty(repwd)) {
					StringUtils.showDialog("重复密码不能为空", ForgetOne.this);
				} else if (!newpwd.equals(repwd)) {
					StringUtils.showDialog("重复密码错误", ForgetOne.this);
				} else if (appContext.isNetworkConnected()) {
					new saveData().execute("http://api.example/c_userinfo/forgetPwd");
				} else {
					StringUtils.showDialog("无网络", ForgetOne.this);
				}
				break;
			default:
				break;
			}
		}
	};

	class getCode extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> param = new HashMap<String, String>();
			// The code request carries only the phone number.
			param.put("uphone", phone);
			String result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null reply, the literal "err" and an empty string are all treated as a failed
			// connection.
			if (result != null && !result.equals("err") && !result.equals("")) {
				try {
					JSONObject object = new JSONObject(result);
					// getBoolean and getString throw JSONException when a key is missing, so a
					// reply without "msg" lands in the parse-error branch even when success is
					// true.
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					if (value) {
						StringUtils.showDialog("发送成功", ForgetOne.this);
					} else {
						StringUtils.showDialog("" + errMsg, ForgetOne.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", ForgetOne.this);
				}
			} else {
				StringUtils.showDialog("连接服务器失败", ForgetOne.this);
			}
		}
	}

	class saveData extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the main thread before doInBackground, so the dialog is up
			// before the request starts.
			dialog.setMessage("保存中...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("uphone", phone);
			param.put("code", code);
			param.put("newpwd", newpwd);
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
						// On success the whole activity closes and returns to the screen that
						// opened it; no confirmation is shown.
						finish();
					} else {
						StringUtils.showDialog("" + errMsg, ForgetOne.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", ForgetOne.this);
				}
			} else {
				StringUtils.showDialog("连接服务器失败", ForgetOne.this);
			}
			// This line follows every branch, including parse errors, because JSONException is
			// caught inside.
			dialog.dismiss();
		}
	}
}
