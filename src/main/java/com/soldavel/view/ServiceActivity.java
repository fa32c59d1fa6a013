/*
 * Booking screen for a service order, opened with either one product or a list of cart items. When
 * no list is passed, onCreate builds a one-item cart from the product, then starts two independent
 * requests: getAdd loads the default contact, address and time, and getData settles the cart into
 * an order whose oid is kept. getAdd stores the contact values in fields and in SPUtil, and
 * initDatas copies them back from SPUtil into the text views. The next button runs savedata, which
 * posts oid, the device choice, name, phone and time, and opens ConfirmrecoderActivity on success.
 * The static flag, set in onStop, makes onResume reload the address after the user returns from
 * another screen.
 */
package com.soldavel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.SPUtil;
import com.soldavel.common.StringUtils;
import com.soldavel.entity.Product;
import com.soldavel.entity.Shopcar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceActivity extends Activity {


	private static final String[] datas = {"有设备","无设备"};
	/**
	 * Spinner labels, filled in initView; the adapter is bound to this list.
	 */
	private List<String> list=new ArrayList<String>();
	private ArrayAdapter adapter;
	private TextView tv_time,tv_address,tv_phone,tv_name,tv_next;
	private ImageView iv_back;
	private Spinner spinner;
	private LinearLayout ll_time,ll_add;
	/**
	 * 0 when the selected label is "无设备", otherwise 1; sent as isequ by savedata.
	 */
	private int IFDEVICES=0;
	private int shopcount;
	/**
	 * The order of this booking; savedata and the time screen read what its settle call stored.
	 */
	private String oid;
	private ArrayList<Shopcar> lists;
	/**
	 * Static, so every instance of this screen shares it; each onCreate overwrites it from the
	 * intent, and it is null when only a cart list is passed.
	 */
	private static Product p;
	private AppContext appContext;
	/**
	 * Null until getAdd succeeds; savedata sends them as they are at the time of the tap.
	 */
	private String name,phone,time;
	/**
	 * Static and never reset to 0, so once any instance has stopped, every later onResume fetches
	 * the address again.
	 */
	private static int flag=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);
		appContext = (AppContext)getApplication();
		appContext.addActivity(this);
		Intent intent=getIntent();
		p=(Product) intent.getSerializableExtra("product");
		lists=(ArrayList<Shopcar>) intent.getSerializableExtra("jsonlist");
		// With no cart list, the product extra must be present, because initData reads its id.
		if (lists == null) {
			initData();
		}
		initView();
		// The two requests run independently, so oid may still be null while the address is
		// already shown.
		if (appContext.isNetworkConnected()) {
			new getAdd().execute("http://api.example/c_addr/getDaddr");
			new getData().execute("http://api.example/c_order/settle");
		} else {
			Toast.makeText(this, "无网络,请检查网络", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume onCreate has already started getAdd; after returning from the time
		// or address screen, this refreshes what is shown.
		if (flag != 0) {
			if (appContext.isNetworkConnected()) {
				new getAdd()
						.execute("http://api.example/c_addr/getDaddr");
			} else {
				Toast.makeText(ServiceActivity.this, "无网络,请检查网络", Toast.LENGTH_SHORT).show();
				finish();
			}	
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		flag=1;
	}



	// 初始化购物数据
	private void initData() {
	
		// A direct booking is sent as a one-item cart with count 1 and the product id, so settle
		// receives the same shape as a full cart.
		lists = new ArrayList<Shopcar>();
			Shopcar s=new Shopcar();
			s.setCount(1);
			s.setPid(p.getId());
			s.setUid(SPUtil.instance.getUid(this));
			lists.add(s);
	}

	private void initView() {
		list.add("有设备");
		list.add("无设备");
		iv_back=(ImageView) findViewById(R.id.iv_back);
		spinner = (Spinner) findViewById(R.id.spinner);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_next=(TextView) findViewById(R.id.tv_nextsetp);
		ll_time=(LinearLayout) findViewById(R.id.ll_time);
		ll_add=(LinearLayout) findViewById(R.id.ll_add);
		ll_time.setOnClickListener(listener);
		ll_add.setOnClickListener(listener);
		tv_next.setOnClickListener(listener);
		iv_back.setOnClickListener(listener);
		// 将可选内容与ArrayAdapter连接起来
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,list);
		// 设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将adapter 添加到spinner中
		spinner.setAdapter(adapter);
		// 添加事件Spinner事件监听
		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				 // With the labels in this order, position 0 ("有设备") gives 1 and position 1
				 // ("无设备") gives 0.
				 if(adapter.getItem(position).toString().equals("无设备")){
					 IFDEVICES=0;		 
				 }else{
					 IFDEVICES=1;
				 }
				parent.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);
				IFDEVICES=0;
			}

		});
	}
	
	


	private void initDatas() {
		String name=SPUtil.instance.getUserCname(this);
		String phone=SPUtil.instance.getUserphone(this);
		String add=SPUtil.instance.getUserAdd(this);
		String time=SPUtil.instance.getServiceTime(this);
	
		// Each view shows an empty string when StringUtils.ifNull is true for the stored value, so
		// no stale text from an earlier load remains.
		if(!StringUtils.ifNull(name)){
			tv_name.setText(name);
		}else{
			tv_name.setText("");
		}
		
		if(!StringUtils.ifNull(phone)){
			tv_phone.setText(phone);
		}else{
			
			tv_phone.setText("");
		}
		if(!StringUtils.ifNull(add)){
			tv_address.setText(add);
		}else{
			
			tv_address.setText("");
		}
		if(!StringUtils.ifNull(time)){
			tv_time.setText(time);
		}else{
			
			tv_time.setText("");
		}
		
	}
	
	
	View.OnClickListener listener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_nextsetp:
				if (appContext.isNetworkConnected()) {
					new savedata().execute("http://api.example/c_order/confirmAppoint");
				} else {
					Toast.makeText(ServiceActivity.this, "无网络,请检查网络", Toast.LENGTH_SHORT).show();
					finish();
				}	
				break;
			case R.id.ll_time:
				Intent intent1=new Intent(ServiceActivity.this, SettimeActivity.class);
				// The time screen gets the current oid, which is null if the settle reply has not
				// arrived yet.
				intent1.putExtra("oid", oid);
				startActivity(intent1);
				break;
			case R.id.ll_add:
				Intent intent=new Intent(ServiceActivity.this, SelAddActivity.class);
				startActivity(intent);
				break;
			case R.id.iv_back:
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	
	class getAdd extends AsyncTask<String, Void, String> {


		@Override
		protected String doInBackground(String... params) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(ServiceActivity.this));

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
						JSONObject jb=object.getJSONObject("obj");			
						// dtime arrives as a long and is turned into display text by
						// StringUtils.LtoS before it is stored and sent.
						time=StringUtils.LtoS(jb.getLong("dtime"));
						// The four parts are joined with no separator, for example "A", "B", "C"
						// and "D" become "ABCD".
						String add=jb.getString("add1")+jb.getString("add2")+jb.getString("add3")+jb.getString("addrinfo");
						name=jb.getString("uname");
						phone=jb.getString("uphone");
						// The values are written to SPUtil first because initDatas reads them back
						// from there, not from these fields.
						SPUtil.instance.setUserCname(ServiceActivity.this, name);
						SPUtil.instance.setUserphone(ServiceActivity.this, phone);
						SPUtil.instance.setUserAdd(ServiceActivity.this, add);
						SPUtil.instance.setServiceTime(ServiceActivity.this, time);
						initDatas();
					} else {
						StringUtils.showDialog(""+errMsg, ServiceActivity.this);
					}

				} catch (JSONException e) {
					StringUtils.showDialog("数据解析失败", ServiceActivity.this);
					e.printStackTrace();
				}
			} else {
				StringUtils.showDialog("连接服务器失败", ServiceActivity.this);
			}
		}}
	
	
	
	
	
class getData extends AsyncTask<String, Void, String> {
	
		@Override
		protected String doInBackground(String... params) {
			Map<String, String> param = new HashMap<String, String>();
			// The whole cart goes as one JSON string, built from lists and the user id.
			param.put("json",StringUtils.changeArrayDateToJson(lists,SPUtil.instance.getUid(ServiceActivity.this)));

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
						JSONObject jb=object.getJSONObject("obj");
						oid=jb.getString("oid");
						// Stored as the displayed order id, which SelAddActivity sends in its list
						// request and passes to the add-address form.
						SPUtil.instance.setDisplayOid(ServiceActivity.this, oid);
						shopcount=jb.getInt("carsize");	
					} else {
						StringUtils.showDialog(""+errMsg, ServiceActivity.this);
					}

				} catch (JSONException e) {
					StringUtils.showDialog("数据解析失败", ServiceActivity.this);
					e.printStackTrace();
				}
			} else {
				StringUtils.showDialog("连接服务器失败", ServiceActivity.this);
			}
		}

	}


class savedata extends AsyncTask<String, Void, String> {
	
	@Override
	protected String doInBackground(String... params) {
		Map<String, String> param = new HashMap<String, String>();
		// Every value is read from the fields at the moment of the tap, so all of them depend on
		// getData and getAdd having succeeded first.
		param.put("oid",oid );
		param.put("isequ", String.valueOf(IFDEVICES));
		param.put("byuname", name);
		param.put("byphone", phone);
		param.put("uytime", time);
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
					// On success the confirmation screen opens with the same oid; this screen is
					// not finished and stays below it.
					Intent intent2=new Intent(ServiceActivity.this, ConfirmrecoderActivity.class);
					intent2.putExtra("oid", oid);
					startActivity(intent2);
				} else {
					StringUtils.showDialog(""+errMsg, ServiceActivity.this);
				}

			} catch (JSONException e) {
				StringUtils.showDialog("数据解析失败", ServiceActivity.this);
				e.printStackTrace();
			}
		} else {
			StringUtils.showDialog("连接服务器失败", ServiceActivity.this);
		}
	}

}}
