/*
 * Shows one order's details. The order id arrives as a String intent extra, and a single AsyncTask
 * posts it to the server. The reply fills plain String fields for the header views and a list of
 * Shopcar line items. Only after parsing succeeds does initAdapter push those fields into the
 * TextViews and bind an adapter over the items, so the screen stays unfilled until the reply
 * arrives, and on any failure.
 */
package com.soldavel.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.StringUtils;
import com.soldavel.entity.Shopcar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderdetailActivity extends Activity{
	private AppContext appContext;
	private ImageView iv_back;
	private ListView lv_service;
	private ServiceAdapter adapter;
	/**
	 * Set from the intent extra in onCreate, before initView starts the request that sends it. It
	 * is null if the extra was absent.
	 */
	private String oid;
	private List<Shopcar> dataList;
	private TextView tv_name;
	private TextView tv_phone;
	private TextView tv_money;
	private TextView tv_add;
	private TextView tv_time;
	private TextView tv_status;
	private TextView tv_servicer;
	private ProgressDialog dialog;
	/**
	 * These fields are filled by getData's onPostExecute on success and read by initAdapter right
	 * after. They hold the server's strings unconverted.
	 */
	private String name;
	private String phone;
	private String money;
	private String add;
	private String time;
	private String status;
	private String servicer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_order_detail);
		appContext = (AppContext) getApplication();
		appContext.addActivity(this);
		oid = getIntent().getStringExtra("oid");
		initView();
	}

	private void initView() {
		dialog = new ProgressDialog(this);
		tv_name = (TextView) this.findViewById(R.id.tv_name);
		tv_phone = (TextView) this.findViewById(R.id.tv_phone);
		tv_money = (TextView) this.findViewById(R.id.tv_money);
		tv_add = (TextView) this.findViewById(R.id.tv_add);
		tv_time = (TextView) this.findViewById(R.id.tv_time);
		tv_status = (TextView) this.findViewById(R.id.tv_status);
		tv_servicer = (TextView) this.findViewById(R.id.tv_servicer);
		iv_back = (ImageView) this.findViewById(R.id.iv_back);
		lv_service = (ListView) this.findViewById(R.id.lv_services);
		iv_back.setOnClickListener(listener);
		// Fetched once on creation, with no network check made here.
		new getData().execute("http://api.homeservice.example/c_myorder/orderdetail");
	}
	
	/**
	 * Builds a new adapter on each call rather than notifying an old one. It is called only once
	 * the fields and dataList are all set.
	 */
	private void initAdapter(){
		adapter = new ServiceAdapter();
		lv_service.setAdapter(adapter);
		tv_name.setText(name);
		tv_phone.setText(phone);
		tv_money.setText(money);
		tv_add.setText(add);
		tv_time.setText(time);
		tv_status.setText(status);
		tv_servicer.setText(servicer);
	}
	
	View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			case R.id.iv_back:
				finish();
				break;
			}
		}
	};
	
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			if(convertView==null){
				holder = new ViewHolder();
				convertView = ((LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.recoder_item, null);
				holder.name=(TextView) convertView.findViewById(R.id.tv_name);
				holder.count=(TextView) convertView.findViewById(R.id.tv_count);
				holder.price=(TextView) convertView.findViewById(R.id.tv_price);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(dataList.get(position).getName());
			// Shows the unit price, a literal x and the quantity, e.g. money "30" and count 2 give
			// "￥30x2". The line total goes to the price view.
			holder.count.setText("￥"+dataList.get(position).getMoney()+"x"+dataList.get(position).getCount());
			holder.price.setText(dataList.get(position).getAllmoney());
			
			return convertView;
		}
		
	}
	
	class ViewHolder{
		TextView name;
		TextView count;
		TextView price;
	}
	
	/**
	 * Has no onPreExecute, so it runs without touching the progress dialog.
	 */
	class getData extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... urls) {
			Map<String, String>param = new HashMap<String, String>();
			param.put("oid", oid);
			String result= HttpUtils.submitPostData(param, "utf-8", urls[0]);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null, "err" or empty reply counts as a failed connection.
			if(result==null||result.equals("err")||result.equals("")){
				StringUtils.showDialog("连接服务器失败", OrderdetailActivity.this);
			}
			else{
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					if(value){
						JSONObject ja = object.getJSONObject("obj");
						JSONObject jo = ja.getJSONObject("order");
						name = jo.getString("uname");
						phone = jo.getString("uphone");
						// shimoney is kept as the server's string, with no conversion.
						money = jo.getString("shimoney");
						add= jo.getString("address");
						time = jo.getString("uytime");
						status= jo.getString("ordersta");
						servicer = jo.getString("suname");
						// Line items come from orderinfo, a sibling of order inside obj. Any
						// missing key throws and jumps to the parse-error dialog before
						// initAdapter, so no partial data is shown.
						JSONArray jb =ja.getJSONArray("orderinfo");
						dataList = new ArrayList<Shopcar>();
						for(int i=0;i<jb.length();i++){
							JSONObject s = jb.optJSONObject(i);
							Shopcar shopcar = new Shopcar();
							shopcar.setName(s.getString("pname"));//商品或服务名
							shopcar.setCount(s.getInt("number"));//数量
							shopcar.setMoney(s.getString("money"));//单价
							shopcar.setAllmoney(s.getString("allmoney"));//总价
							dataList.add(shopcar);
						}
						initAdapter();
					}
					else{
						StringUtils.showDialog(""+errMsg, OrderdetailActivity.this);
					}
				} catch (JSONException e) {
					StringUtils.showDialog("数据解析失败", OrderdetailActivity.this);
					e.printStackTrace();
				}
			}
		}
		
	}
}
