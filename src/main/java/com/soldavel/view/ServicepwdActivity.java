/*
 * Lets the user set a new payment password. The save action checks that both fields are filled and
 * match, then saveData posts the uid and password to the server. On a success reply it opens
 * PaypwdActivity and finishes; otherwise the server's msg, or a connection or parse error, is
 * shown. The password passes from the click handler to the background task through the pwd field.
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

public class ServicepwdActivity extends Activity {

	private TextView tv_save;
	private ImageView iv_back;
	private EditText et_pwd,et_repwd;
	/**
	 * Captured on save, so the background task reads the value typed at that moment instead of
	 * reading the EditText off the UI thread.
	 */
	private String pwd,repwd;
	private AppContext appContext;
	private ProgressDialog dialog;
	
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getApplication();
		setContentView(R.layout.activity_servicepwd);
		appContext.addActivity(this);
		initView();
	}

	private void initView() {
		dialog = new ProgressDialog(this);
		et_pwd = (EditText) findViewById(R.id.et_newpwd);
		et_repwd = (EditText) findViewById(R.id.et_repwd);
		tv_save = (TextView) findViewById(R.id.tv_save);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(listener);
		tv_save.setOnClickListener(listener);
	}
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				ServicepwdActivity.this.finish();
				break;
			case R.id.tv_save:
				pwd = et_pwd.getText().toString();
				repwd = et_repwd.getText().toString();
				// Checks run in order and only the first problem is reported: empty password, then
				// empty repeat, then mismatch, with emptiness judged by StringUtils.isEmpty; equal
				// non-empty strings pass with no length or content rule.
				if(StringUtils.isEmpty(pwd)){
					StringUtils.showDialog("密码不能为空", ServicepwdActivity.this);
				} else if(StringUtils.isEmpty(repwd)){
					StringUtils.showDialog("重复密码不能为空", ServicepwdActivity.this);
				} else if(!pwd.equals(repwd)){
					StringUtils.showDialog("重复密码错误", ServicepwdActivity.this);
				} else{
					if(appContext.isNetworkConnected()){
						new saveData().execute("http://api.example/c_moneypay/setUpwd");
					} else{
						StringUtils.showDialog("无网络", ServicepwdActivity.this);
					}
				}
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Posts uid and upwd; a null, "err" or empty body counts as a connection failure.
	 */
	class saveData extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("保存中...");
			dialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			Map<String, String>param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(ServicepwdActivity.this));
			param.put("upwd", pwd);
			String result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result!=null && !result.equals("err") && !result.equals("")){
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					
					if(value){
						Intent intent = new Intent(ServicepwdActivity.this, PaypwdActivity.class);
						startActivity(intent);
						// Finishing removes this screen, so going back from PaypwdActivity does
						// not return to the entry form.
						finish();
					} else{
						StringUtils.showDialog(""+errMsg, ServicepwdActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", ServicepwdActivity.this);
				}
			} else{
				StringUtils.showDialog("连接服务器失败", ServicepwdActivity.this);
			}
			// Runs after every branch, so the dialog closes on success as well as on each error
			// message.
			dialog.dismiss();
		}
		
	}
}
