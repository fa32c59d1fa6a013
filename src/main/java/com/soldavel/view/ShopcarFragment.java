/*
 * Shows the signed-in user's shopping cart, lets the user tick rows and pay for them, and changes
 * item counts or removes items on the server. Each server call is an AsyncTask that POSTs the user
 * id. On success, the add and minus tasks start a getData reload; getData and del parse the
 * returned cart into dataList themselves. After a parse, initAdapter clears the row selections and
 * getMoney recomputes the total. The adapter's selection map is keyed by list position, and the
 * pay button turns the ticked positions into the list handed to ServiceActivity.
 */
package com.soldavel.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.SPUtil;
import com.soldavel.common.StringUtils;
import com.soldavel.entity.Shopcar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopcarFragment extends Fragment {
	/**
	 * Current cart rows, read directly by the adapter, the pay list and the total. getData swaps
	 * in a new list and del clears and refills the same list, so the field stays null until the
	 * first successful load.
	 */
	private List<Shopcar> dataList;
	private ListView lv_shopcar;
	private ProductAdapter adapter;
	/**
	 * Rebuilt by getPayList on every pay tap, holding only the rows whose positions are ticked in
	 * the adapter's state map.
	 */
	private ArrayList<Shopcar> payList;
	private CheckBox cb_selectall;
	private Button btn_pay; // 结算
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;
	private TextView tv_money;
	private AppContext appContext;
	private updateDataReceiver receiver;
	/**
	 * Row click listeners store the ids here and the tasks read them when doInBackground runs. The
	 * tasks take no arguments other than the URL, so these fields are how the ids reach them.
	 */
	private String delid, countid, count;
	private String allMoney;
	private boolean IFUPDATE = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Casts the Application to the app's own class, which supplies the network check used
		// before every request.
		appContext=(AppContext) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_main_shopcar,
				container, false);
		initView(view);
		init();
		return view;
	}
	
	/**
	 * Registers the update receiver against the activity. Because this runs from onCreateView, the
	 * matching unregister is in onDestroyView, so each view lifetime registers exactly once.
	 */
	private void init() {
		receiver=new updateDataReceiver();
		IntentFilter filter=new IntentFilter("com.soldavel.updateshop");
		
		getActivity().registerReceiver(receiver, filter);
		

	}
	
	private void initView(View view) {
		mImageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loading_bg_2)
				.showImageForEmptyUri(R.drawable.loading_bg_2)
				.showImageOnFail(R.drawable.loading_bg_2).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();

		lv_shopcar = (ListView) view.findViewById(R.id.lv_shopcar);
		cb_selectall = (CheckBox) view.findViewById(R.id.cb_selall);
		tv_money=(TextView) view.findViewById(R.id.tv_money);
		btn_pay=(Button) view.findViewById(R.id.btn_pay);
		
		btn_pay.setOnClickListener(listener);
		cb_selectall.setOnClickListener(listener);
		
	
		// First cart load when the view is built. Without a connection, a dialog is shown and the
		// list stays empty.
		if(appContext.isNetworkConnected()){
			new getData().execute("http://api.shopapp.example/c_car/cartlists");
		}else{
			StringUtils.showDialog("无网络", getActivity());
		}
	}
	
	View.OnClickListener listener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cb_selall:
				setAllSelect();
				break;
			case R.id.btn_pay:
				// The cart-empty dialog covers both a list that was never loaded (null) and one
				// that loaded with no rows.
				if (dataList != null&&dataList.size()>0) {
					getPayList();
					if (payList!=null&&payList.size()>0) {
						Intent intent=new Intent( getActivity(),ServiceActivity.class);
						// ArrayList is Serializable, so the selected rows travel under the key
						// "jsonlist" through the Serializable putExtra overload.
						intent.putExtra("jsonlist", payList);
						startActivity(intent);
					}else{
						StringUtils.showDialog("请选中需要支付的服务",getActivity());
					}
					
				}else{
					StringUtils.showDialog("您的购物车是空的",getActivity());
				}
				
			default:
				break;
			}
			
		}
	};
	
	/**
	 * Walks positions 0 to getCount()-1 and copies each row whose state entry is true. If rows 0
	 * and 2 of three are ticked, payList holds dataList[0] and dataList[2] in that order.
	 */
	private void getPayList(){
		HashMap<Integer, Boolean> state = adapter.state;
		payList=new ArrayList<Shopcar>();
		for(int i=0;i<adapter.getCount();i++){
			// Unticked rows can have no entry, and unboxing that null would throw, so the null
			// test must come first.
			if(state.get(i)!=null&&state.get(i)){
				payList.add(dataList.get(i));
			}
		}
	}

	/**
	 * Writes the header checkbox's new value into every position, so unticking "select all" stores
	 * false rather than removing keys. getPayList treats false and a missing key the same way. The
	 * redraw then makes each row's checkbox match.
	 */
	public void setAllSelect() {
		boolean flag = cb_selectall.isChecked();
		if (dataList != null) {
			for (int i = 0; i < dataList.size(); i++) {
				adapter.state.put(i, flag);
			}
			adapter.notifyDataSetChanged();

		}
	}

	/**
	 * The first call creates the adapter and attaches it. Later calls keep it and drop all
	 * selections, because the position keys would point at the wrong rows once the list is
	 * reloaded. Either way, the total is recomputed afterwards.
	 */
	private void initAdapter() {
		if (adapter != null) {
			adapter.state.clear();
			adapter.notifyDataSetChanged();
		} else {
			adapter = new ProductAdapter();
			lv_shopcar.setAdapter(adapter);
		}
		
		getMoney();
		

	}
	
	/**
	 * Rounds each row's price times count to one decimal before adding it. For example, price
	 * 12.34 and count 3 give 37.02, then 370.2 after multiplying by 10, 370 after Math.round, and
	 * 37.0 added to the sum. The total is shown with String.valueOf, so it always carries at least
	 * one decimal.
	 */
	private void getMoney(){
		double sum = 0;
		for(int i=0;i<dataList.size();i++){
			sum+=Math.round(dataList.get(i).getD_money()*dataList.get(i).getCount() * 10) / 10.0;
		}
		allMoney=String.valueOf(sum);
		tv_money.setText(allMoney);
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("SHopFragment onResume=====================");
		IFUPDATE = true;
		// Reloads the cart every time the fragment resumes, so changes made on other screens show
		// up here.
		if (appContext.isNetworkConnected()) {
			new getData().execute("http://api.shopapp.example/c_car/cartlists");
		} else {
			StringUtils.showDialog("无网络", getActivity());
		}
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in init. Without it, the activity would keep a receiver that
		// points at a destroyed view.
		getActivity().unregisterReceiver(receiver);
	}

	class ProductAdapter extends BaseAdapter {

		/**
		 * Row selection keyed by list position. A key is present and true when ticked. A key can
		 * be false after "select all" is cleared, and a key can be missing, which also reads as
		 * unticked.
		 */
		HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();

		@Override
		public int getCount() {
			// Reads dataList at call time. The adapter is only created in initAdapter, after a
			// load has assigned the list, so the list is not null here.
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows reuse their holder from the tag, so the findViewById lookups run only
			// once per inflated row.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.shopcar_item, null);

				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.price = (TextView) convertView
						.findViewById(R.id.tv_price);
				holder.url = (ImageView) convertView
						.findViewById(R.id.iv_shoppic);
				holder.count = (TextView) convertView.findViewById(R.id.tv_count);
				holder.iv_del=(ImageView) convertView.findViewById(R.id.iv_del);
				holder.iv_add=(TextView) convertView.findViewById(R.id.iv_add);
				holder.iv_plus=(TextView) convertView.findViewById(R.id.iv_plus);
				holder.cb = (CheckBox) convertView
						.findViewById(R.id.cb_ifchoose);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(dataList.get(position).getName());
			holder.price.setText("￥"+dataList.get(position).getMoney());
			holder.count.setText(dataList.get(position).getCount()+"");
			String url = dataList.get(position).getPicurl();
			// Picture paths ending in portrait.gif or empty ones get a local placeholder drawable
			// instead of a network load.
			if (url.endsWith("portrait.gif") || StringUtils.isEmpty(url)) {
				holder.url.setImageResource(R.drawable.umeng_socialize_share_pic);
			} else {
				// 相对路径补全为完整地址
				if (url.contains("http")) {
				} else {
					// A path that does not contain "http" is treated as relative to the admin
					// host. For example, "/upload/a.jpg" gets the host prefix before being handed
					// to the image loader.
					url = "http://admin.shopapp.example" + url;
				}
				mImageLoader.displayImage(url, holder.url, options);
			}
	

			// The listener must be replaced before setChecked. On a recycled row, the old listener
			// is still bound to the previous position, and setChecked would write that position's
			// key instead of this one.
			holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						state.put(position, isChecked);
					} else {
						state.remove(position);
					}
				}
			});
			holder.cb.setChecked(state.get(position) == null ? false : state
					.get(position));
			
			holder.iv_del.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The row's cart id (cid from the server) is what delete needs, unlike add and
					// minus, which send the product id.
					delid=dataList.get(position).getId()+"";
					if(appContext.isNetworkConnected()){
						new del().execute("http://api.shopapp.example/c_car/delCart");
					}else{
						StringUtils.showDialog("无网络", getActivity());
					}
				}
			});
			
			holder.iv_add.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					countid=dataList.get(position).getPid()+"";
					// Holds the row's count plus one. The add task does not read this field; it
					// posts only uid and pid.
					count=dataList.get(position).getCount()+1+"";
					if(appContext.isNetworkConnected()){
						new add().execute("http://api.shopapp.example/c_car/addCart");
					}else{
						StringUtils.showDialog("无网络", getActivity());
					}
				}
			});
			
			holder.iv_plus.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					countid=dataList.get(position).getPid()+"";
					// 数量为1时不再减少
					if(dataList.get(position).getCount()!=1){
						if(appContext.isNetworkConnected()){
							new minus().execute("http://api.shopapp.example/c_car/minusCart");
						}else{
							StringUtils.showDialog("无网络", getActivity());
						}
					}
					
				}
			});
			return convertView;

		}
	}


	class ViewHolder {
		TextView name;
		TextView price;
		TextView count;
		ImageView url,iv_del;
		TextView iv_add,iv_plus;
		CheckBox cb;

	}
	
	class updateDataReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Any "com.soldavel.updateshop" broadcast only sets the flag; no reload happens here.
			IFUPDATE=true;
		}
		
	}
	
	/**
	 * Posts uid and the product id stored in countid. Success triggers a full cart reload rather
	 * than a local count change.
	 */
	class add extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			Map<String, String> param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(appContext));
			param.put("pid", countid);
			result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The response can arrive after the fragment is detached. getActivity() is then null,
			// and showing a dialog or sending a broadcast would fail, so the result is dropped.
			if (getActivity() == null) {
				return;
			}
			if (result == null || result.equals("err") || result.equals("")) {
				StringUtils.showDialog("连接服务器失败", getActivity());
			} else {
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					// On success, the new state is fetched through getData. On failure, the
					// server's msg text is shown.
					if (value) {
						if(appContext.isNetworkConnected()){
							new getData().execute("http://api.shopapp.example/c_car/cartlists");
						}else{
							StringUtils.showDialog("无网络", getActivity());
						}
					} else {
						StringUtils.showDialog(errMsg + "", getActivity());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", getActivity());
				}
			}

		}
	}
	
	class minus extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			Map<String, String> param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(appContext));
			param.put("pid", countid);
			result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (getActivity() == null) {
				return;
			}
			if (result == null || result.equals("err") || result.equals("")) {
				StringUtils.showDialog("连接服务器失败", getActivity());
			} else {
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					if (value) {
						if(appContext.isNetworkConnected()){
							new getData().execute("http://api.shopapp.example/c_car/cartlists");
						}else{
							StringUtils.showDialog("无网络", getActivity());
						}
					} else {
						StringUtils.showDialog(errMsg + "", getActivity());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", getActivity());
				}
			}

		}
	}
	
	/**
	 * Posts uid and the cart id stored in delid. The response carries the remaining cart in "obj",
	 * so the list is rebuilt from it without a second request.
	 */
	class del extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			Map<String, String> param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(appContext));
			param.put("cid", delid);
			result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (getActivity() == null) {
				return;
			}
			if (result == null || result.equals("err") || result.equals("")) {
				StringUtils.showDialog("连接服务器失败", getActivity());
			} else {
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					object.getString("msg");
					if (value) {
						JSONArray ja=object.getJSONArray("obj");
						// Clears the existing list in place, so the adapter's reference stays
						// valid.
						dataList.clear();
						// 通知更新购物车数量
						if(ja.length()>=0){
							int count=ja.length();
							Intent intent=new Intent("com.soldavel.showshopcount");
							intent.putExtra("count", String.valueOf(count));
							getActivity().sendBroadcast(intent);
						}
						for(int i=0;i<ja.length();i++){
							JSONObject j=ja.optJSONObject(i);
							Shopcar s=new Shopcar();
							s.setPid(j.getInt("pid"));
							s.setId(j.getInt("cid"));
							s.setPicurl(j.getString("icon"));
							s.setName(j.getString("pname"));
							s.setCount(j.getInt("buyamount"));
							s.setMoney(j.getString("price"));
							// The same "price" field is kept twice: as text for display and as a
							// double for getMoney.
							s.setD_money(j.getDouble("price"));
							dataList.add(s);
						}
						// Resets the selections, because removing a row shifts the positions of
						// the rows after it.
						initAdapter();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", getActivity());
				}
			}

		}
	}

	/**
	 * Fetches the whole cart for the stored uid. It is started on create, on every resume and
	 * after a successful add or minus.
	 */
	class getData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			Map<String, String> param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(appContext));
			result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (getActivity() == null) {
				return;
			}
			if (result == null || result.equals("err") || result.equals("")) {
				StringUtils.showDialog("连接服务器失败", getActivity());
			} else {
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					object.getString("msg");
					if (value) {
						JSONArray ja=object.getJSONArray("obj");
						// Replaces the list object; the adapter sees it because it reads the field
						// rather than a copy.
						dataList=new ArrayList<Shopcar>();
						// 通知更新购物车数量
						if(ja.length()>=0){
							int count=ja.length();
							Intent intent=new Intent("com.soldavel.showshopcount");
							intent.putExtra("count", String.valueOf(count));
							getActivity().sendBroadcast(intent);
						}
						for(int i=0;i<ja.length();i++){
							JSONObject j=ja.optJSONObject(i);
							Shopcar s=new Shopcar();
							s.setPid(j.getInt("pid"));
							s.setId(j.getInt("cid"));
							s.setPicurl(j.getString("icon"));
							s.setName(j.getString("pname"));
							s.setCount(j.getInt("buyamount"));
							s.setMoney(j.getString("price"));
							s.setD_money(j.getDouble("price"));
							dataList.add(s);
						}
						
						initAdapter();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", getActivity());
				}
			}

		}
	}

	

}
