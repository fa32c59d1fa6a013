/*
 * Lets the user change the stored display name: the screen opens with the name from SPUtil, and
 * saving posts it to the server together with the uid. Only after the server reports success is
 * the new name written back to SPUtil, PersonsetActivity started and this activity finished. The
 * back button does the same start-and-finish without saving. A progress dialog covers the request
 * from onPreExecute until onPostExecute ends.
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
 * 编辑姓名
 */
public class EditnameActivity extends Activity {

	private ImageView iv_back;
	private TextView tv_save;
	private EditText et_name;
	private String name;
	private AppContext appContext;
	/**
	 * Created once in initView and shown again for each save.
	 */
	private ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getApplication();
		appContext.addActivity(this);
		setContentView(R.layout.activity_edit_name);
		initView();
	}
	
	private void initView(){
		dialog = new ProgressDialog(this);
		et_name = (EditText) findViewById(R.id.et_name);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_save = (TextView) findViewById(R.id.tv_save);
		name = SPUtil.instance.getUserCname(this);
		// The field is prefilled with the stored name; when StringUtils.ifNull reports it as null,
		// the field is set to empty instead.
		if(!StringUtils.ifNull(name)){
			et_name.setText(name);
		}else{
			et_name.setText("");
		}
		iv_back.setOnClickListener(listener);
		tv_save.setOnClickListener(listener);
	}
	
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				Intent intent = new Intent(EditnameActivity.this,PersonsetActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.tv_save:
				// The field is read on tap and held in name, which doInBackground sends as cname
				// and onPostExecute stores on success.
				name =et_name.getText().toString();
				// An empty entry stops here with a dialog, and no request is sent.
				if(StringUtils.isEmpty(name)){
					StringUtils.showDialog("姓名不能为空", EditnameActivity.this);
					return;
				}else{
					if(appContext.isNetworkConnected()){
						new saveData().execute("http://api.app.example/c_userinfo/editName");
					}else{
						StringUtils.showDialog("无网络",	EditnameActivity.this);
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
		protected String doInBackground(String... arg0) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(EditnameActivity.this));
			param.put("cname", name);
			String result = HttpUtils.submitPostData(param, "utf-8", arg0[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Every failure path shows a dialog and leaves the stored name unchanged, and the
			// screen stays open for another try.
			if(!result.equals("err")&&result!=null&&!result.equals("")){
				try {
					boolean value;
					String errMsg;
					JSONObject object = new JSONObject(result);
					value = object.getBoolean("success");
					errMsg = object.getString("msg");
					if (value) {
						SPUtil.instance.setUserCname(EditnameActivity.this,name);
						Intent intent = new Intent(EditnameActivity.this,PersonsetActivity.class);
						startActivity(intent);
						finish();
					} else {
						StringUtils.showDialog(""+errMsg, EditnameActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", EditnameActivity.this);
				}
			}else{
				StringUtils.showDialog("连接服务器失败", EditnameActivity.this);
			}
			// The dismissal comes after every branch, so the dialog closes whether the save
			// succeeded, failed or could not be parsed.
			dialog.dismiss();
		}

	}
}
