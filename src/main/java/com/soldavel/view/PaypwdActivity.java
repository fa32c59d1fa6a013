/*
 * Collects the payment password and submits it, together with the user id, amount and order id
 * read from SPUtil, to the package-pay endpoint on a background AsyncTask. The click listener
 * stores the typed text in pwd, checks that it is non-empty and that the network is up, and only
 * then starts saveData, which reads pwd from the activity. On a successful response the screen
 * closes, opening RechageActivity first when status is 0; otherwise the server's msg is shown in a
 * dialog.
 */
package com.soldavel.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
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
 * 输入支付密码
 */
public class PaypwdActivity extends Activity {
	private TextView tv_save;// 下一步
	private ProgressDialog dialog;
	private AppContext appContext;
	private TextView tv_money, tv_forget;// 消费金额,忘记密码
	private ImageView iv_back;// 返回
	private EditText et_pwd;// 密码输入框
	/**
	 * Written on the UI thread in onClick just before the task starts and read later in
	 * doInBackground, so each submit sends the text entered at that tap.
	 */
	private String pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paypwd);
		appContext = (AppContext) getApplication();
		appContext.addActivity(this);
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		dialog = new ProgressDialog(this);
		tv_save = (TextView) findViewById(R.id.tv_save);
		tv_money = (TextView) findViewById(R.id.tv_money);
		tv_forget = (TextView) findViewById(R.id.tv_forgetpwd);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		et_pwd = (EditText) findViewById(R.id.et_pwd);

		iv_back.setOnClickListener(listener);
		tv_save.setOnClickListener(listener);
		// The amount shown here is the same SPUtil value that saveData sends as money, so the
		// display and the request match.
		tv_money.setText(SPUtil.instance.getDisplayMoney(this));
	}

	/**
	 * 按钮监听
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.tv_save:
				pwd = et_pwd.getText().toString();
				if (StringUtils.isEmpty(pwd)) {
					StringUtils.showDialog("重复密码错误", PaypwdActivity.this);
				} else {
					if (appContext.isNetworkConnected()) {
						new saveData().execute("http://api.example/c_moneypay/packagepay");
					} else {
						StringUtils.showDialog("无网络", PaypwdActivity.this);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Inner (non-static) task that uses the activity's dialog and pwd field; a new instance is
	 * created for each submit.
	 */
	class saveData extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("正在提交...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			Map<String, String> param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(PaypwdActivity.this));
			param.put("pwd", pwd);
			// This screen is started without extras, so both the amount and the order id come from
			// SPUtil.
			param.put("money", SPUtil.instance.getDisplayMoney(PaypwdActivity.this));
			param.put("oid", SPUtil.instance.getDisplayOid(PaypwdActivity.this));
			String result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Null, "err" or an empty body are all treated as a failed connection before any JSON
			// parsing.
			if (result == null || result.equals("err") || result.equals("")) {
				StringUtils.showDialog("连接服务器失败", PaypwdActivity.this);
			} else {
				try {
					JSONObject object = new JSONObject(result);
					// getBoolean, getString and getInt throw JSONException when a key is absent,
					// so a reply lacking success, msg or status lands in the parse-error dialog
					// even if the payment went through.
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					int status = object.getInt("status");// 获取错误码
					if (value) {// 执行成功
						// With success true, status 0 additionally opens RechageActivity; any
						// other status just closes this screen.
						if (status == 0) {
							Intent intent = new Intent(PaypwdActivity.this, RechageActivity.class);
							startActivity(intent);
							finish();
						}
						finish();
					} else {
						StringUtils.showDialog("" + errMsg, PaypwdActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", PaypwdActivity.this);
				}
			}
			// Reached on every path, including a parse error, so the progress dialog never stays
			// open after a response.
			dialog.dismiss();
		}

	}

}
