/*
 * Shows the user's saved addresses as a list, so one can be picked or a new one added. When the
 * screen opens with a network connection, getData posts the uid and the displayed order id, parses
 * the returned array into dataList, and then builds or refreshes the adapter. Tapping a row stores
 * that address id in aid, and getSel posts it, writes the returned address text to SPUtil's
 * user-address value and closes the screen. Both tasks share one progress dialog, shown before
 * each request and dismissed once the reply has been handled.
 */
package com.soldavel.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.SPUtil;
import com.soldavel.common.StringUtils;
import com.soldavel.entity.Address;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description:选择地址
 */

public class SelAddActivity extends Activity {


	/**
	 * Created on the first successful load; later loads only call notifyDataSetChanged.
	 */
	private AddAdapter adapter;
	private Button btn_add;
	private ImageView iv_back;
	private ListView lv_add;
	/**
	 * Null until getData parses a successful reply; getCount reads its size, so the adapter is
	 * attached only after the list is filled.
	 */
	private List<Address> dataList;
	private ProgressDialog dialog;
	private AppContext appContext;
	/**
	 * Set on the UI thread from the tapped row before getSel starts; getSel's background step
	 * reads it.
	 */
	private int aid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addaddress);
		appContext = (AppContext) getApplication();
		appContext.addActivity(this);
		initView();

	}

	//初始化控件
	private void initView() {
		dialog = new ProgressDialog(this);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		btn_add = (Button) findViewById(R.id.btn_add);
		lv_add = (ListView) findViewById(R.id.lv_add);

		btn_add.setOnClickListener(listener);
		iv_back.setOnClickListener(listener);
		// Without a network no request is sent and no adapter is attached, so the list stays
		// empty.
		if (appContext.isNetworkConnected()) {
			new getData().execute("http://api.example/c_addr/addrlist");
		} else {
			StringUtils.showDialog("无网络", SelAddActivity.this);
		}

	}
	//初始化适配器
	private void initAdapter() {
		// The adapter reads the dataList field on every call, so replacing the list and notifying
		// is enough to show the new rows.
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}else{
			adapter = new AddAdapter();
			lv_add.setAdapter(adapter);
		}
		
		// Each call sets the listener again, replacing the previous one.
		lv_add.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position indexes dataList directly; the adapter's getItem and getItemId
				// also return only the position.
				aid=dataList.get(position).getId();
				if (appContext.isNetworkConnected()) {
					new getSel().execute("http://api.example/c_addr/getAddr");
				} else {
					StringUtils.showDialog("无网络", SelAddActivity.this);
				}
				
			}
		});
	}

	
	//返回和添加的点击监听
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;

			// Opens the address form in "add" mode for the displayed order, then finishes, so
			// leaving the form does not come back to this list.
			case R.id.btn_add:
				Intent intent = new Intent(SelAddActivity.this,
						SetaddressActivity.class);
				intent.putExtra("type", "add");
				intent.putExtra("oid", SPUtil.instance.getDisplayOid(SelAddActivity.this));
				startActivity(intent);
				finish();
				break;

			default:
				break;
			}
		}
	};

	//适配器类
	class AddAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and then reused; the holder keeps the found TextView so
			// findViewById runs only on inflation.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.service_add_item, null);
				holder.add = (TextView) convertView.findViewById(R.id.tv_add);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each bind rewrites the text, so a recycled row never shows an earlier address.
			holder.add.setText("详细地址: "+ dataList.get(position).getAdd());
			return convertView;
		}
	}

	class ViewHolder {
		TextView add;
	}

	
	//地址获取类
	class getData extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("保存中...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			Map<String, String> param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(SelAddActivity.this));
			param.put("oid", SPUtil.instance.getDisplayOid(SelAddActivity.this));
			String result = HttpUtils.submitPostData(param, "utf-8",
					params[0]);
			return result;
		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null, "err" or empty reply all lead to the connection-failure dialog.
			if (result != null && !result.equals("err") && !result.equals("")) {
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					// "msg" is read even on success, so a reply without it goes to the parse-error
					// dialog.
					String errMsg = object.getString("msg");
					
					if (value) {
						JSONArray ja = object.getJSONArray("obj");
						// Every successful load starts a fresh list, so repeated loads never
						// duplicate rows.
						dataList = new ArrayList<Address>();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = ja.optJSONObject(i);
							Address address = new Address();
							address.setId(jb.getInt("id"));
							address.setAdd(jb.getString("address"));
							address.setName(jb.getString("uname"));
							address.setPhone(jb.getString("uphone"));
							// The server's isdefault integer is kept as the address status.
							address.setStatus(jb.getInt("isdefault"));
							dataList.add(address);
						}

						initAdapter();
					} else {
						StringUtils.showDialog("" + errMsg,
								SelAddActivity.this);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", SelAddActivity.this);

				}
			} else {

				StringUtils.showDialog("连接服务器失败", SelAddActivity.this);
			}

			// Runs after every branch, including the error dialogs, so the progress dialog never
			// stays up.
			dialog.dismiss();
		}
	}

	class getSel extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("保存中...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			Map<String, String> param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(SelAddActivity.this));
			param.put("aid", String.valueOf(aid));
			String result = HttpUtils.submitPostData(param, "utf-8",
					params[0]);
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
						// Here "obj" is a single object, not an array as in the list reply.
						JSONObject ja = object.getJSONObject("obj");
						String add = ja.getString("addinfo");
						SPUtil.instance.setUserAdd(SelAddActivity.this, add);
						// The screen closes only on success; on any failure it stays open with an
						// error dialog.
						finish();
					} else {
						StringUtils.showDialog("" + errMsg,
								SelAddActivity.this);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", SelAddActivity.this);

				}
			} else {

				StringUtils.showDialog("连接服务器失败", SelAddActivity.this);
			}

			dialog.dismiss();
		}
	}
}
