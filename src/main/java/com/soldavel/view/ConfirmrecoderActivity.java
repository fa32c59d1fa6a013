/*
 * Shows the details of one service order and its item list, then leads to payment. onCreate reads
 * oid from the intent and, when online, starts getData, which posts the order id stored in SPUtil
 * rather than the intent value. The reply fills the appointment fields, stores the amount in money
 * and SPUtil, and builds dataList for ServiceAdapter. The pay button passes the intent oid and the
 * loaded money to PaytypeActivity, so money is null if the button is tapped before a successful
 * load.
 */
package com.soldavel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.SPUtil;
import com.soldavel.common.StringUtils;
import com.soldavel.entity.Shopcar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务清单
 * 
 */
public class ConfirmrecoderActivity extends Activity {
	private TextView tv_time, tv_add, tv_name, tv_phone, tv_play, tv_money;
	private ImageView iv_back;
	private ListView lv_service;
	private ServiceAdapter adapter;
	private Button btn_pay;
	private List<Shopcar> dataList;
	/**
	 * Taken from the launching intent and used only as the extra sent to PaytypeActivity; the
	 * request itself uses the order id stored by SPUtil.
	 */
	private String oid;
	/**
	 * Set from the appointment's shimoney when data loads; the same value is shown in tv_money and
	 * saved with SPUtil.setDisplayMoney.
	 */
	private String money;
	private AppContext appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recorder);
		appContext = (AppContext) getApplication();
		appContext.addActivity(this);
		oid = getIntent().getStringExtra("oid");
		initView();
		// Without a network the screen shows a short toast and closes at once, so no request is
		// made.
		if (appContext.isNetworkConnected()) {
			new getData().execute("http://api.homecare.example/c_order/backApp");
		} else {
			Toast.makeText(ConfirmrecoderActivity.this, "无网络,请检查网络",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void initView() {
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_add = (TextView) findViewById(R.id.tv_address);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_play = (TextView) findViewById(R.id.tv_play);
		tv_money = (TextView) findViewById(R.id.tv_price);
		lv_service = (ListView) findViewById(R.id.lv_services);
		btn_pay = (Button) findViewById(R.id.btn_pay);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		btn_pay.setOnClickListener(listener);
		iv_back.setOnClickListener(listener);
	}

	OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.btn_pay:
				Intent intent=new Intent(ConfirmrecoderActivity.this, PaytypeActivity.class);
				intent.putExtra("oid", oid);
				intent.putExtra("money", money);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * This task shows no progress dialog, so no path has anything to dismiss.
	 */
	class getData extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("oid", SPUtil.instance.getDisplayOid(ConfirmrecoderActivity.this));
			String result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Null, "err" and empty replies all show the connection-failure dialog, and the screen
			// stays open with its fields empty.
			if (result == null || result.equals("err") || result.equals("")) {
				StringUtils.showDialog("连接服务器失败",
						ConfirmrecoderActivity.this);
			} else {
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					if (value) {
						JSONObject obj = object.getJSONObject("obj");
						JSONObject jb = obj.getJSONObject("appoint");
						money=jb.getString("shimoney");
						SPUtil.instance.setDisplayMoney(ConfirmrecoderActivity.this,money);
						// uytime is read as a long and formatted by StringUtils.LtoS before
						// display.
						tv_time.setText(StringUtils.LtoS(jb.getLong("uytime")));
						tv_add.setText(jb.getString("address"));
						tv_name.setText(jb.getString("byuname"));
						tv_phone.setText(jb.getString("byuphone"));
						tv_play.setText(jb.getString("equname"));
						tv_money.setText(jb.getString("shimoney"));
						JSONArray ja = obj.getJSONArray("proinfo");
						// A fresh list is built on every successful load. A missing key in any
						// proinfo entry throws JSONException, so no adapter is set and the parse
						// error dialog appears.
						dataList = new ArrayList<Shopcar>();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject s = ja.optJSONObject(i);
							Shopcar shopcar = new Shopcar();
							shopcar.setName(s.getString("pname"));
							shopcar.setCount(s.getInt("number"));
							shopcar.setMoney(s.getString("money"));
							shopcar.setAllmoney(s.getString("allmoney"));
							dataList.add(shopcar);
						}
						initAdapter();
					} else {
						StringUtils.showDialog("" + errMsg,
								ConfirmrecoderActivity.this);
					}
				} catch (JSONException e) {
					StringUtils.showDialog("数据解析失败", ConfirmrecoderActivity.this);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A new adapter is created and attached on every call rather than reused.
	 */
	private void initAdapter() {
		adapter = new ServiceAdapter();
		lv_service.setAdapter(adapter);
	}

	class ServiceAdapter extends BaseAdapter {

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
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.recoder_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.count = (TextView) convertView
						.findViewById(R.id.tv_count);
				holder.price = (TextView) convertView
						.findViewById(R.id.tv_price);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(dataList.get(position).getName());
			// Shows unit price times count: money "30" with count 2 gives "￥30x2". The price
			// column shows allmoney as the server sent it; it is not computed here.
			holder.count
					.setText("￥" + dataList.get(position).getMoney() + "x"
							+ dataList.get(position).getCount());
			holder.price.setText(dataList.get(position).getAllmoney());
			return convertView;
		}
	}

	class ViewHolder {
		TextView name, count, price;
	}
}
