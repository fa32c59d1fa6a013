/*
 * Loads the signed-in user's transaction list from the server and shows it as income and expense
 * rows. On create it starts getData if a network is available. The task posts the uid from SPUtil
 * with page 1 and rows 1000, parses obj.list into Bills objects in a new dataList and calls
 * initAdapter. BillAdapter reads the dataList field on every call, so replacing the list and
 * notifying the existing adapter shows the new data.
 */
package com.soldavel.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.SPUtil;
import com.soldavel.common.StringUtils;
import com.soldavel.entity.Bills;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易清单
 * 
 */
public class BilllistActivity extends Activity {
	private ImageView iv_back;
	private ProgressDialog dialog;
	private ListView lv_list;
	/**
	 * Null until the first successful load; the adapter is attached only after it is set, so
	 * getCount never sees a null list.
	 */
	private List<Bills> dataList;
	private BillAdapter adapter;
	private AppContext appContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_list);
		appContext=(AppContext)getApplication();
		initView();
	}

	private void initView() {
		dialog = new ProgressDialog(this);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		lv_list = (ListView) findViewById(R.id.lv_list);
		iv_back.setOnClickListener(listener);
		if (appContext.isNetworkConnected()) {
			new getData().execute("http://api.homecare.example/c_cbill/mybill");
		} else {
			StringUtils.showDialog("无网络", BilllistActivity.this);
		}
	}

	OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;

			default:
				break;
			}
		}
	};

	class getData extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("正在加载...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(BilllistActivity.this));
			// Asks for page 1 with rows set to 1000; no later page is ever requested.
			param.put("page", "1");
			param.put("rows", "1000");
			String result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null || result.equals("err") || result.equals("")) {
				StringUtils.showDialog("连接服务器失败", BilllistActivity.this);
			} else {
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					if (value) {
						JSONObject obj = object.getJSONObject("obj");
						JSONArray ja = obj.getJSONArray("list");
						dataList = new ArrayList<Bills>();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = ja.optJSONObject(i);
							Bills b = new Bills();
							// Each field is read with a throwing getter, so a missing key raises
							// JSONException, initAdapter is skipped and the parse error dialog is
							// shown.
							b.setTime(jb.getString("yr"));
							b.setMoney(jb.getString("opmoney"));
							b.setStatus(jb.getInt("ordersta"));
							b.setFray_name(jb.getString("ucname"));
							b.setIncome_name(jb.getString("ucname2"));
							dataList.add(b);
						}
						initAdapter();
					} else {
						StringUtils.showDialog("" + errMsg,
								BilllistActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", BilllistActivity.this);
				}
			}
			dialog.dismiss();
		}
	}

	/**
	 * The first load creates and attaches the adapter. Later loads only need notifyDataSetChanged,
	 * because the adapter reads the current dataList field.
	 */
	private void initAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new BillAdapter();
			lv_list.setAdapter(adapter);
		}
	}

	class BillAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Bills entry; getView reads dataList directly
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a row is inflated only when convertView is null, and its views
			// are cached in a ViewHolder tag so reused rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.bill_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.money = (TextView) convertView
						.findViewById(R.id.tv_money);
				holder.iv_type = (ImageView) convertView
						.findViewById(R.id.iv_type);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.time.setText(dataList.get(position).getTime());
			// Status 1 is drawn as outgoing: money "20" becomes "-20" with the fray icon and
			// fray_name. Any other status gives "+20" with the income icon and income_name.
			if (dataList.get(position).getStatus() == 1) {
				holder.money.setText("-" + dataList.get(position).getMoney());
				holder.iv_type.setImageDrawable(getResources().getDrawable(
						R.drawable.fray));// 支出图标
				holder.name.setText("来自" + dataList.get(position).getFray_name());
			} else {
				holder.money.setText("+" + dataList.get(position).getMoney());
				holder.iv_type.setImageDrawable(getResources().getDrawable(
						R.drawable.income));// 收入图标
				holder.name.setText("来自"+dataList.get(position).getIncome_name());
			}
			return convertView;
		}
	}

	class ViewHolder {
		ImageView iv_type;
		TextView name, time, money;
	}
}
