/*
 * Shows the user's orders in two tabs, in-progress and finished, each with its own ListView,
 * adapter and list of MyRecoder rows. A tab tap restyles both headers, swaps the visible list and
 * starts an AsyncTask that posts the user id, parses the JSON reply into a fresh list and binds or
 * refreshes that tab's adapter. The in-progress list also loads on creation. In-progress row
 * buttons act by status: open payment, confirm on the server then reload, or open evaluation.
 * Finished rows open order details. All tasks share one progress dialog, and the oid field carries
 * the tapped order to the confirm task.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.SPUtil;
import com.soldavel.common.StringUtils;
import com.soldavel.entity.MyRecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyrecoderActivity extends Activity{
	private AppContext appContext;
	private ImageView iv_back;
	private LinearLayout ll_ing;
	private LinearLayout ll_end;
	private ImageView iv_ing;
	private ImageView iv_end;
	private TextView tv_ing;
	private TextView tv_end;
	private ListView lv_ing;
	private ListView lv_end;
	/**
	 * One dialog serves all three tasks. Each shows it in onPreExecute and dismisses it at the end
	 * of onPostExecute, whatever the outcome.
	 */
	private ProgressDialog dialog;
	private IngAdapter adapter;
	private EndAdapter eadapter;
	/**
	 * Null until the first in-progress load succeeds. Each successful load replaces it with a new
	 * list rather than editing it, and IngAdapter reads this field on every call.
	 */
	private List<MyRecoder> ingData;
	/**
	 * Written by the row click listeners just before use. confirmOrder reads it on its background
	 * thread, so it must be set before that task is executed.
	 */
	private String oid;//选中的列表条目的oid
	private List<MyRecoder> endData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_myorder);
		appContext = (AppContext) getApplication();
		appContext.addActivity(this);
		initView();
	}

	private void initView() {
		dialog = new ProgressDialog(this);
		iv_back = (ImageView) this.findViewById(R.id.iv_back);
		ll_ing = (LinearLayout) this.findViewById(R.id.ll_ing_recoder);
		ll_end = (LinearLayout) this.findViewById(R.id.ll_end_recoder);
		iv_ing = (ImageView) this.findViewById(R.id.iv_ing_recoder);
		iv_end = (ImageView) this.findViewById(R.id.iv_end_recoder);
		tv_ing = (TextView) this.findViewById(R.id.tv_ing_recoder);
		tv_end = (TextView) this.findViewById(R.id.tv_end_recoder);
		lv_ing = (ListView) this.findViewById(R.id.lv_recoder_ing);
		lv_end = (ListView) this.findViewById(R.id.lv_recoder_end);
		ll_ing.setOnClickListener(listener);
		ll_end.setOnClickListener(listener);
		iv_back.setOnClickListener(listener);
		// Only the in-progress list is fetched at startup. The finished list is first fetched when
		// its header is tapped. Without a network only the dialog appears and nothing is loaded.
		if(appContext.isNetworkConnected()){
			new getDataIng().execute("http://api.homeservice.example/c_myorder/ingorder");//我的订单_进行中
		}
		else{
			StringUtils.showDialog("无网络", MyrecoderActivity.this);
		}
	}
	
	/**
	 * Binds IngAdapter on the first successful load and only notifies it afterwards. This works
	 * even though ingData is replaced by a new list each time, because the adapter looks the field
	 * up on every call instead of holding the list.
	 */
	private void initAdapter(){
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
		else{
			adapter = new IngAdapter();
			lv_ing.setAdapter(adapter);
		}
	}
	
	/**
	 * Same create-once-then-notify pattern, applied to the finished tab and endData.
	 */
	private void initAdapterEnd(){
		if(eadapter!=null){
			eadapter.notifyDataSetChanged();
		}else{
			eadapter = new EndAdapter();
			lv_end.setAdapter(eadapter);
		}
	}
	
	/**
	 * Shared by the back button and both tab headers, dispatching on the clicked view's id.
	 */
	View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			case R.id.iv_back:
				finish();//返回
				break;
			case R.id.ll_ing_recoder:
				initIng();//进行中
				break;
			case R.id.ll_end_recoder:
				initEnd();//已完成
				break;
			}
		}
	};

	/**
	 * Switches to the in-progress tab: highlighted icon and gold text for it, plain icon and gray
	 * text for the other. It then re-fetches the list on every tap, not only the first.
	 */
	private void initIng() {
		iv_ing.setImageDrawable(getResources().getDrawable(R.drawable.ing_pre));
		iv_end.setImageDrawable(getResources().getDrawable(R.drawable.end));
		tv_ing.setTextColor(getResources().getColor(R.color.gold_yello));
		tv_end.setTextColor(getResources().getColor(R.color.l_gray));
		lv_ing.setVisibility(View.VISIBLE);
		lv_end.setVisibility(View.GONE);
		if(appContext.isNetworkConnected()){
			new getDataIng().execute("http://api.homeservice.example/c_myorder/ingorder");//我的订单_进行中
		}
		else{
			StringUtils.showDialog("无网络", MyrecoderActivity.this);
		}
		
	}
	
	/**
	 * Mirror of initIng for the finished tab, fetching the finished orders on every tap.
	 */
	private void initEnd(){
		iv_ing.setImageDrawable(getResources().getDrawable(R.drawable.ing));
		iv_end.setImageDrawable(getResources().getDrawable(R.drawable.end_pre));
		tv_ing.setTextColor(getResources().getColor(R.color.l_gray));
		tv_end.setTextColor(getResources().getColor(R.color.gold_yello));
		lv_ing.setVisibility(View.GONE);
		lv_end.setVisibility(View.VISIBLE);
		if(appContext.isNetworkConnected()){
			new getDataEnd().execute("http://api.homeservice.example/c_myorder/finishorder");//我的订单_已完成 
		}
		else{
			StringUtils.showDialog("无网络", MyrecoderActivity.this);
		}
	}
	
	/**
	 * Adapter over ingData. getItem and getItemId both return the position, and the row button's
	 * label and action depend on the order status.
	 */
	class IngAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ingData.size();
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
			// Inflates a row only when the ListView offers no recycled view. Its child views are
			// cached in a ViewHolder stored as the tag, so later calls skip findViewById.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = ((LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.myrecoder_item, null);
				holder.name=(TextView) convertView.findViewById(R.id.tv_name);
				holder.money=(TextView) convertView.findViewById(R.id.tv_money);
				holder.type=(TextView) convertView.findViewById(R.id.tv_status);
				holder.btn_eva=(Button) convertView.findViewById(R.id.btn_eva);
				holder.ll2=(LinearLayout) convertView.findViewById(R.id.ll2);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(ingData.get(position).getName());
			holder.money.setText(ingData.get(position).getMoney());
			// Status 2 clears the button's listener because a recycled row may still carry a
			// listener set for another status.
			if(ingData.get(position).getStatus()==2){//进行中
				holder.type.setText("进行中");
				holder.btn_eva.setText("进行中");
				holder.btn_eva.setOnClickListener(null);
			}else if(ingData.get(position).getStatus()==1){//待付款
				holder.type.setText("待付款");
				holder.btn_eva.setText("待付款");
				holder.btn_eva.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {//跳转到支付方式
						// position is final, so each listener captures its own row. The int oid
						// becomes a String by concatenation, e.g. 57 becomes "57".
						oid = ingData.get(position).getOid()+"";
						//将选中的条目的oid保存
						SPUtil.instance.setDisplayOid(MyrecoderActivity.this, oid);
						SPUtil.instance.setDisplayMoney(MyrecoderActivity.this, ingData.get(position).getMoney());
						Intent intent = new Intent(MyrecoderActivity.this,PaytypeActivity.class);
						intent.putExtra("oid", oid);
						intent.putExtra("money", ingData.get(position).getMoney());
						startActivity(intent);
						
					}});
			}
			else if(ingData.get(position).getStatus()==3){//待确认
				holder.type.setText("待确认");
				holder.btn_eva.setText("待确认");
				holder.btn_eva.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						// Sets the shared oid before starting confirmOrder, which reads it in
						// doInBackground. A successful confirm reloads this list.
						oid=ingData.get(position).getOid()+"";
						if(appContext.isNetworkConnected()){
							new confirmOrder().execute("http://api.homeservice.example/c_myorder/waitconfirm");//确认订单
						}
						else{
							StringUtils.showDialog("无网络", MyrecoderActivity.this);
						}
					}});
			}
			else if(ingData.get(position).getStatus()==4){//待评价
				holder.type.setText("待评价");
				holder.btn_eva.setText("待评价");
				holder.btn_eva.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						// Passes the oid as a String extra to the evaluation screen. No SPUtil
						// write is made on this path.
						oid = ingData.get(position).getOid()+"";
						Intent intent = new Intent(MyrecoderActivity.this,EvaluateContentActivity.class);
						intent.putExtra("oid", oid);
						startActivity(intent);
						
					}});
			}
			return convertView;
		}
		
	}
	
	class ViewHolder{
		TextView name;
		TextView money;
		TextView type;
		Button btn_eva;
		LinearLayout ll2;
	}
	
	class EndViewHolder{
		TextView name;
		TextView money;
		TextView type;
		Button btn_detail;
	}
	
	/**
	 * Adapter over endData. Unlike IngAdapter it never sets the status text, and each row's detail
	 * button opens OrderdetailActivity.
	 */
	class EndAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return endData.size();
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
			EndViewHolder holder=null;
			if(convertView==null){
				holder = new EndViewHolder();
				convertView = ((LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.myrecoder_end_item, null);
				holder.name=(TextView) convertView.findViewById(R.id.tv_name);
				holder.money=(TextView) convertView.findViewById(R.id.tv_money);
				holder.type=(TextView) convertView.findViewById(R.id.tv_status);
				holder.btn_detail=(Button) convertView.findViewById(R.id.btn_detail);
				convertView.setTag(holder);
			}else{
				holder = (EndViewHolder) convertView.getTag();
			}
			holder.name.setText(endData.get(position).getName());
			holder.money.setText(endData.get(position).getMoney());
			// A new listener is attached on every bind, so a recycled row always opens the order
			// at its current position. The local oid below shadows the field, leaving the shared
			// field unchanged.
			holder.btn_detail.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {//跳转到订单详情页
					int oid = endData.get(position).getOid();
					Intent intent = new Intent(MyrecoderActivity.this,OrderdetailActivity.class);
					// OrderdetailActivity reads this extra with getStringExtra, so the int id is
					// sent as a String.
					intent.putExtra("oid", oid+"");
					startActivity(intent);
					
				}});
			return convertView;
		}
		
	}
	
	/**
	 * Loads finished orders: posts uid with page 1 and 100 rows, then on success rebuilds endData
	 * and refreshes the finished tab.
	 */
	class getDataEnd extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("正在加载...");
			dialog.show();
		}
		@Override
		protected String doInBackground(String... urls) {
			Map<String, String>param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(MyrecoderActivity.this));
			param.put("page", "1");
			param.put("rows", "100");
			String result= HttpUtils.submitPostData(param, "utf-8", urls[0]);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null, "err" or empty reply is treated as a failed connection, and no JSON parsing
			// is attempted.
			if(result==null||result.equals("err")||result.equals("")){
				StringUtils.showDialog("连接服务器失败", MyrecoderActivity.this);
			}
			else{
				try {
					JSONObject object = new JSONObject(result);
					// getBoolean and getString throw JSONException when the key is absent, so a
					// reply without success or msg ends in the parse-error dialog.
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					if(value){
						JSONObject jh = object.getJSONObject("obj");
						JSONArray ja = jh.getJSONArray("list");
						endData = new ArrayList<MyRecoder>();
						for(int i=0;i<ja.length();i++){
							JSONObject jb =ja.optJSONObject(i);
							MyRecoder m = new MyRecoder();
							m.setName(jb.getString("pname"));//商品或服务名称
							// shimoney arrives as an integer count of hundredths. For 1250 this
							// gives 12.5, shown as "12.5", and 1200 gives "12.0".
							double money = jb.getInt("shimoney")/100.0;
							m.setMoney(String.valueOf(money));//实付金额
							m.setOid(jb.getInt("id"));//订单Id,传到订单详情页
							endData.add(m);
						}
						// A JSONException part-way through the loop leaves endData holding only
						// the rows parsed so far and skips this refresh.
						initAdapterEnd();
					}
					else{
						StringUtils.showDialog(""+errMsg, MyrecoderActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", MyrecoderActivity.this);
				}
			}
			// Reached after every handled outcome: failed connection, server error message, parse
			// error or success.
			dialog.dismiss();
		}
		
	}
	
	/**
	 * Same request and parsing as getDataEnd, but for the in-progress list. It also reads
	 * ordersta, which drives the row button in IngAdapter.
	 */
	class getDataIng extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("正在加载...");
			dialog.show();
		}
		@Override
		protected String doInBackground(String... urls) {
			Map<String, String>param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(MyrecoderActivity.this));
			param.put("page", "1");
			param.put("rows", "100");
			String result= HttpUtils.submitPostData(param, "utf-8", urls[0]);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result==null||result.equals("err")||result.equals("")){
				StringUtils.showDialog("连接服务器失败", MyrecoderActivity.this);
			}
			else{
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					if(value){
						JSONObject jh = object.getJSONObject("obj");
						JSONArray ja = jh.getJSONArray("list");
						ingData = new ArrayList<MyRecoder>();
						for(int i=0;i<ja.length();i++){
							JSONObject jb =ja.optJSONObject(i);
							MyRecoder m = new MyRecoder();
							m.setName(jb.getString("pname"));//商品或服务名称
							double money = jb.getInt("shimoney")/100.0;
							m.setMoney(String.valueOf(money));//实付金额
							// ordersta is read twice: its text form for the type, and its int form
							// for the status that IngAdapter branches on.
							m.setType(jb.getString("ordersta"));
							m.setStatus(jb.getInt("ordersta"));
							m.setOid(jb.getInt("id"));//订单号
							ingData.add(m);
						}
						initAdapter();
					}
					else{
						StringUtils.showDialog(""+errMsg, MyrecoderActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", MyrecoderActivity.this);
				}
			}
			dialog.dismiss();
		}
		
	}
	
	/**
	 * Confirms the order held in the shared oid field, then on success starts getDataIng to reload
	 * the in-progress list.
	 */
	class confirmOrder extends AsyncTask<String, Void, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("正在加载...");
			dialog.show();
		}
		@Override
		protected String doInBackground(String... urls) {
			Map<String, String>param = new HashMap<String, String>();
			// Only the oid is sent here, with no uid.
			param.put("oid", oid);
			String result= HttpUtils.submitPostData(param, "utf-8", urls[0]);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result==null||result.equals("err")||result.equals("")){
				StringUtils.showDialog("连接服务器失败", MyrecoderActivity.this);
			}
			else{
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					if(value){
						// The network is checked again before the reload, as in the tab handlers.
						if(appContext.isNetworkConnected()){
							new getDataIng().execute("http://api.homeservice.example/c_myorder/ingorder");//我的订单_进行中
						}
						else{
							StringUtils.showDialog("无网络", MyrecoderActivity.this);
						}
					}
					else{
						StringUtils.showDialog(""+errMsg, MyrecoderActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", MyrecoderActivity.this);
				}
			}
			dialog.dismiss();
		}
		
	}
}
