/*
 * Runs a phone-number login screen with an SMS verification code. The click listener checks the
 * input and then starts one of two AsyncTasks, which post form data through HttpUtils and handle
 * the JSON reply on the main thread. Requesting a code also starts a Timer that counts down from
 * 60; each tick goes through the Handler, which updates the code label on the UI thread. A
 * successful login saves user fields through SPUtil and hands over to MainActivity.
 */
package com.soldavel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.SPUtil;
import com.soldavel.common.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	private EditText et_phone, et_code;
	private TextView tv_getCode;
	private Button btn_login;
	private AppContext context;
	/**
	 * The click listener sets phone and code just before it starts a task, and the task's
	 * doInBackground then reads them on a worker thread.
	 */
	private String phone;
	private String code;
	private Timer timer;
	/**
	 * Seconds left in the code countdown. The timer thread decrements it, and each value is sent
	 * to the Handler as the message's what.
	 */
	private int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		context = (AppContext) getApplication();
		initView();
	}

	private void initView() {
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_code = (EditText) findViewById(R.id.et_code);
		tv_getCode = (TextView) findViewById(R.id.tv_getcode);
		btn_login = (Button) findViewById(R.id.btn_login);
		tv_getCode.setOnClickListener(listener);
		btn_login.setOnClickListener(listener);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_getcode:
				phone = et_phone.getText().toString();
				if (StringUtils.isEmpty(phone)) {
					StringUtils.showDialog("手机号不能为空", LoginActivity.this);
				} else if (phone.length() < 11) {
					StringUtils.showDialog("手机号格式错误", LoginActivity.this);
				} else {
					// The countdown starts before the network check, so the label is locked for 60
					// seconds even when the no-network dialog appears.
					startTimer();
					if (context.isNetworkConnected()) {
						new getCode().execute("http://login-api.example/c_login/getMsg");
					} else {
						StringUtils.showDialog("无网络", LoginActivity.this);
					}
				}
				break;
			case R.id.btn_login:
				phone = et_phone.getText().toString();
				code = et_code.getText().toString();
				if (StringUtils.isEmpty(phone)) {
					StringUtils.showDialog("手机号不能为空", LoginActivity.this);
				} else if (StringUtils.isEmpty(code)) {
					StringUtils.showDialog("验证码不能为空", LoginActivity.this);
				} else {
					if (context.isNetworkConnected()) {
						new getLogin().execute("http://login-api.example/c_login/login");
					} else {
						StringUtils.showDialog("无网络", LoginActivity.this);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The task has delay 0 and period 1000 ms, so 60 is sent at once, then 59, 58 and so on, and 0
	 * arrives about 60 seconds later. That makes 61 messages in all.
	 */
	private void startTimer() {
		timer = new Timer();
		tv_getCode.setEnabled(false);
		count = 60;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The post-decrement sends the current value and then lowers it, so the first
				// message carries 60 rather than 59.
				handler.sendEmptyMessage(count--);
			}
		}, 0, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer thread so that no more messages reach the Handler after the screen is
		// gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A what of 0 ends the countdown: the label is enabled again and the timer is
			// cancelled.
			if (msg.what == 0) {
				tv_getCode.setEnabled(true);
				tv_getCode.setText("重新获取");
				timer.cancel();
			} else {
				tv_getCode.setEnabled(false);
				tv_getCode.setText("获取验证码短信" + "  (" + msg.what + "秒)");
			}
		};
	};

	class getCode extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("uphone", phone);
			String result = HttpUtils.submitPostData(parameters, "utf-8", params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null, "err" or empty reply from submitPostData is all treated as a connection
			// failure.
			if ((result != null) && !result.equals("err") && (!result.equals(""))) {
				try {
					JSONObject json = new JSONObject(result);
					boolean value = json.getBoolean("success");
					String errMsg = json.getString("msg");
					if (value) {
						StringUtils.showDialog("发送成功", LoginActivity.this);
					} else {
						StringUtils.showDialog(errMsg + "", LoginActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				StringUtils.showDialog("连接服务器失败", LoginActivity.this);
			}
		}
	}

	class getLogin extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("uphone", phone);
			parameters.put("code", code);
			// id3 comes from the values stored through SPUtil, not from user input.
			parameters.put("id3", SPUtil.instance.getUserId3(LoginActivity.this));
			String result = HttpUtils.submitPostData(parameters, "utf-8", params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ((result != null) && !result.equals("err") && (!result.equals(""))) {
				try {
					JSONObject json = new JSONObject(result);
					boolean value = json.getBoolean("success");
					String errMsg = json.getString("msg");
					if (value) {
						JSONObject obj = json.getJSONObject("obj");
						// iscomment, uname, uid and uphone are read from the top-level reply, not
						// from obj. A nonzero flag stores the three user fields, while zero stores
						// only the flag.
						int ifcommand = json.getInt("iscomment");
						if (ifcommand != 0) {
							String cname = json.getString("uname");
							String cid = json.getString("uid");
							String cphone = json.getString("uphone");
							SPUtil.instance.setUserCname(LoginActivity.this, cname);
							SPUtil.instance.setCid(LoginActivity.this, cid);
							SPUtil.instance.setCphone(LoginActivity.this, cphone);
						} else {
							SPUtil.instance.setIfCommand(LoginActivity.this, ifcommand);
						}
						// If obj, user or id is missing, a JSONException goes to the parse-error
						// dialog, but any SPUtil values already written above stay saved.
						JSONObject user = obj.getJSONObject("user");
						SPUtil.instance.setUid(LoginActivity.this, user.getString("id"));
						Intent intent = new Intent(LoginActivity.this, MainActivity.class);
						startActivity(intent);
						// Finishing removes the login screen, so pressing Back in MainActivity
						// does not return to it.
						finish();
					} else {
						StringUtils.showDialog(errMsg + "", LoginActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", LoginActivity.this);
				}
			} else {
				StringUtils.showDialog("连接服务器失败", LoginActivity.this);
			}
		}
	}
}
