/*
 * Shows the signed-in user's saved addresses in a list fetched from a server, and lets the user
 * mark one as default or delete one. onCreate builds the views and starts getData, which posts the
 * stored uid, parses the JSON reply into dataList and binds it through AddAdapter. Tapping an
 * item's default or delete icon stores that item's id in aid and runs setDefault or addDel. On a
 * success reply either task runs getData again, so the list reflects the server. All three tasks
 * share one ProgressDialog and report failures through StringUtils.showDialog.
 */
package com.soldavel.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ServiceAddActivity extends Activity {

	private ListView lv_add;
	private ImageView iv_back;
	private Button btn_add;
	private AddAdapter adapter;
	/**
	 * Stays null until the first successful load and is replaced with a new list on each later
	 * one, which is why the adapter is only created once data has arrived.
	 */
	private List<Address> dataList;
	private AppContext appContext;
	/**
	 * Shared by every task in this activity; each task shows it with its own message before
	 * posting.
	 */
	private ProgressDialog dialog;
	// id of the address the last list action was taken on
	private int aid;

	@Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_addaddress);
		appContext = (AppContext) getApplication();
		appContext.addActivity(this);
		initView();
	}

	private void initView() {
		dialog = new ProgressDialog(this);
		btn_add = (Button) findViewById(R.id.btn_add);
		lv_add = (ListView) findViewById(R.id.lv_address);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		btn_add.setOnClickListener(listener);
		iv_back.setOnClickListener(listener);
		// The list request is only sent when AppContext reports a connection; otherwise a message
		// dialog is shown, and the list stays empty with no adapter set.
		if(appContext.isNetworkConnected()){
			new getData().execute("http://api.example/c_addr/addrlist");
		} else{
			StringUtils.showDialog("无网络", this);
		}
		
		
	}
	/**
	 * Creates and attaches the adapter on the first successful load and afterwards only notifies
	 * it; because getCount reads the dataList field, the fresh list that getData assigned is
	 * picked up without handing it to the adapter.
	 */
	private void initAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new AddAdapter();
			lv_add.setAdapter(adapter);
		}
	}
	/**
	 * Binds each Address in dataList to an address_item row, reusing rows through the ViewHolder
	 * stored in the view's tag.
	 */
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			// A recycled row already carries its ViewHolder, so inflating and view lookups happen
			// only for new rows.
			if (convertView == null) {
				holder=new ViewHolder();
				LayoutInflater inflater=(LayoutInflater)ServiceAddActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
				convertView=inflater.inflate(R.layout.address_item, null);
				holder.name=(TextView) convertView.findViewById(R.id.tv_name);
				holder.phone=(TextView) convertView.findViewById(R.id.tv_phone);
				holder.add=(TextView) convertView.findViewById(R.id.tv_add);
				holder.iv_del=(ImageView) convertView.findViewById(R.id.iv_del);
				holder.iv_edit=(ImageView) convertView.findViewById(R.id.iv_edit);
				holder.cb = (ImageView) convertView.findViewById(R.id.cb_default);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			holder.name.setText(dataList.get(position).getName());
			holder.phone.setText(dataList.get(position).getPhone());
			holder.add.setText(dataList.get(position).getAdd());
			// A status of 1 marks the default address and shows the chosen icon; any other value
			// shows the unchosen icon.
			if(dataList.get(position).getStatus()==1){
				holder.cb.setImageDrawable(getResources().getDrawable(R.drawable.shopcar_choosed));
			} else{
				holder.cb.setImageDrawable(getResources().getDrawable(R.drawable.shopcar_unchoosed));
			}
			// Listeners are set on every bind, not only when a row is inflated, so a recycled row
			// acts on the position it currently shows.
			holder.cb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// aid is written here on the UI thread and read later by setDefault's
					// background step, so it has to be set before execute.
					aid = dataList.get(position).getId();
					if(appContext.isNetworkConnected()){
						new setDefault().execute("http://api.example/c_addr/setDefaultaddr");
					} else{
						StringUtils.showDialog("无网络", ServiceAddActivity.this);
					}
				}
			});
			holder.iv_del.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Same hand-off as the default icon: the id reaches addDel through aid.
					aid = dataList.get(position).getId();
					if(appContext.isNetworkConnected()){
						new addDel().execute("http://api.example/c_addr/delAddr");
					} else{
						StringUtils.showDialog("无网络", ServiceAddActivity.this);
					}
				}
			});
			return convertView;
		}
		
	}
	/**
	 * Both buttons finish this activity after starting the next screen, so coming back means a new
	 * instance that reloads the list in onCreate.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				Intent intent = new Intent(ServiceAddActivity.this, PersonsetActivity.class);
				startActivity(intent);
				ServiceAddActivity.this.finish();
				break;
			case R.id.btn_add:
				Intent intent1 = new Intent(ServiceAddActivity.this, SetaddressActivity.class);
				// An empty oid together with type add is what this screen passes when it opens
				// SetaddressActivity from the add button.
				intent1.putExtra("oid", "");
				intent1.putExtra("type", "add");
				startActivity(intent1);
				ServiceAddActivity.this.finish();
				break;

			default:
				break;
			}
		}
	};
	class ViewHolder{
		TextView name,phone,add;
		ImageView iv_del,iv_edit,cb;
	}
	/**
	 * Posts the uid and, on a success reply, rebuilds dataList from the obj array; each element
	 * needs id, address, uname, uphone and isdefault, or a JSONException sends the load to the
	 * parse-error dialog.
	 */
	class getData extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("正在加载...");
			dialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			Map<String, String>param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(ServiceAddActivity.this));
			String result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null, "err" or empty body is treated as a failed connection rather than parsed.
			if(result!=null && !result.equals("err") && !result.equals("")){
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					// msg is read even on success, so a reply without it goes to the parse-error
					// branch.
					String errMsg = object.getString("msg");
					
					if(value){
						JSONArray jsonArray = object.getJSONArray("obj");
						// An empty obj array gives an empty list, and the ListView shows no rows.
						dataList = new ArrayList<Address>();
						for(int i=0;i<jsonArray.length();i++){
							JSONObject jsonItem = jsonArray.optJSONObject(i);
							Address address = new Address();
							address.setId(jsonItem.getInt("id"));
							address.setAdd(jsonItem.getString("address"));
							address.setName(jsonItem.getString("uname"));
							address.setPhone(jsonItem.getString("uphone"));
							address.setStatus(jsonItem.getInt("isdefault"));
							dataList.add(address);
						}
						initAdapter();
					} else{
						StringUtils.showDialog(""+errMsg, ServiceAddActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", ServiceAddActivity.this);
				}
			} else{
				StringUtils.showDialog("连接服务器失败", ServiceAddActivity.this);
			}
			// Placed after all branches, so success, server errors and parse errors all close the
			// dialog.
			dialog.dismiss();
		}
		
	}
	/**
	 * Sends uid and the selected addrid to make that address the default, then reloads the list on
	 * success.
	 */
	class setDefault extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("保存中...");
			dialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			Map<String, String>param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(ServiceAddActivity.this));
			param.put("addrid", String.valueOf(aid));
			String result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissed first because a successful reply immediately starts getData, which shows
			// the same dialog again with its loading message.
			dialog.dismiss();
			if(result!=null && !result.equals("err") && !result.equals("")){
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					
					if(value){
						// reload the list to show the new default
						if(appContext.isNetworkConnected()){
							new getData().execute("http://api.example/c_addr/addrlist");
						} else{
							StringUtils.showDialog("无网络", ServiceAddActivity.this);
						}
					} else{
						StringUtils.showDialog(""+errMsg, ServiceAddActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", ServiceAddActivity.this);
				}
			} else{
				StringUtils.showDialog("连接服务器失败", ServiceAddActivity.this);
			}
		}
		
	}
	/**
	 * Deletes the address whose id is in aid; the id is sent under the field name aid here, while
	 * setDefault sends it as addrid.
	 */
	class addDel extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("保存中...");
			dialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			Map<String, String>param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(ServiceAddActivity.this));
			param.put("aid", String.valueOf(aid));
			String result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// As in setDefault, dismissed before the reload so getData can show the dialog again.
			dialog.dismiss();
			if(result!=null && !result.equals("err") && !result.equals("")){
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					
					if(value){
						// reload the list after the deletion
						if(appContext.isNetworkConnected()){
							new getData().execute("http://api.example/c_addr/addrlist");
						} else{
							StringUtils.showDialog("无网络", ServiceAddActivity.this);
						}
					} else{
						StringUtils.showDialog(""+errMsg, ServiceAddActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", ServiceAddActivity.this);
				}
			} else{
				StringUtils.showDialog("连接服务器失败", ServiceAddActivity.this);
			}
		}
	}
	
}
