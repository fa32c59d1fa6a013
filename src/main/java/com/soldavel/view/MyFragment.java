/*
 * The personal-account tab. On view creation it wires click handlers for its menu rows, posts the
 * stored uid to the server when the network is up, caches the returned profile in SPUtil and
 * renders name, balance and avatar from that cache. A broadcast receiver registered with each view
 * re-renders from the cache whenever "com.soldavel.updatemy" is sent, and onDestroyView
 * unregisters it. The logout row opens a confirmation dialog that overwrites the cached user and
 * shop fields with "0", opens LoginActivity and finishes the host activity.
 */
package com.soldavel.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.BitmapManager;
import com.soldavel.common.CustomDialog;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.LoadBitmap;
import com.soldavel.common.SPUtil;
import com.soldavel.common.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends Fragment{
	private LinearLayout ll_person,ll_wallet,ll_qbcz,ll_xfzd,ll_wddd,ll_gywm,ll_lxwm,ll_tcdl;
	private TextView tv_name,tv_money;
	private ImageView iv_head;
    private LoadBitmap manager;
    private BitmapManager bmpManager;
    private AppContext appContext;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// appContext is the Application rather than the activity, so the background task can still
		// read the uid after the fragment is detached; it is set here because onCreate runs before
		// onCreateView, where initView already uses it.
		appContext = (AppContext) getActivity().getApplication();

		// LoadBitmap is given the not-logged-in drawable. Both loaders are built once per fragment
		// instance and survive view recreation.
		manager = new LoadBitmap(R.drawable.unlogin_user);
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getActivity().getResources(), R.drawable.umeng_socialize_share_pic));

	}
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_main_my, container, false);
		// initView must run first, because it fills the view fields that initData and the receiver
		// later write to.
		initView(view);
		init();
		return view;
	}
	/**
	 * Holds the exact receiver instance passed to registerReceiver, since unregisterReceiver needs
	 * the same object; each onCreateView replaces it with a new one.
	 */
	private updateDataReceiver receiver;
	private void init(){
		//动态注册一个广播接收器
		receiver = new updateDataReceiver();
		//设置接收器接收的广播的类型
		IntentFilter filter = new IntentFilter("com.soldavel.updatemy");
		getActivity().registerReceiver(receiver, filter);
	}
	private void initView(View view){
		iv_head = (ImageView)view.findViewById(R.id.iv_head);
		tv_name = (TextView)view.findViewById(R.id.tv_name);
		tv_money = (TextView)view.findViewById(R.id.tv_money);
		ll_person = (LinearLayout)view.findViewById(R.id.ll_goperson);
		ll_wallet = (LinearLayout)view.findViewById(R.id.ll_gowallet);
		ll_qbcz = (LinearLayout)view.findViewById(R.id.ll_personal_qbcz);
		ll_xfzd = (LinearLayout)view.findViewById(R.id.ll_personal_xfzd);
		ll_wddd = (LinearLayout)view.findViewById(R.id.ll_personal_wddd);
		ll_gywm = (LinearLayout)view.findViewById(R.id.ll_personal_gywm);
		ll_lxwm = (LinearLayout)view.findViewById(R.id.ll_personal_lxwm);
		ll_tcdl = (LinearLayout)view.findViewById(R.id.ll_personal_tcdl);
		ll_person.setOnClickListener(listener);
		ll_wallet.setOnClickListener(listener);
		ll_qbcz.setOnClickListener(listener);
		ll_xfzd.setOnClickListener(listener);
		ll_wddd.setOnClickListener(listener);
		ll_gywm.setOnClickListener(listener);
		ll_lxwm.setOnClickListener(listener);
		ll_tcdl.setOnClickListener(listener);

		// The screen is filled only by a successful fetch or a broadcast. When offline the dialog
		// is shown and the views keep their layout defaults rather than the cached values.
		if(appContext.isNetworkConnected()){
			new getData().execute("http://api.example/c_myinfo/getMyinfo");
		}else{
			StringUtils.showDialog("无网络",getActivity());
		}
	}
	private void initData(){
		String name = SPUtil.instance.getUserCname(getActivity());
		String money = SPUtil.instance.getUsermoney(getActivity());
		String head = SPUtil.instance.getUserhead(getActivity());
		// If StringUtils.ifNull judges the cached name empty, the text is cleared. The balance has
		// no else branch, so its previous text stays in that case.
		if(!StringUtils.ifNull(name)){
			tv_name.setText(name);
		}else{
			tv_name.setText("");
		}
		if(!StringUtils.ifNull(money)){
			// For example, a cached "12.50" is shown as "￥12.50".
			tv_money.setText("￥"+money);

		}
		if(!StringUtils.ifNull(head)){
			// The avatar is reloaded only when a head value is cached; otherwise iv_head keeps
			// whatever it already shows.
			manager.loadBitmap(head, iv_head);
		}
	}
	/**当fragment视图销毁的时候注销广播接收器**/
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters the receiver registered in init(); init() runs from onCreateView, so each
		// view's receiver is removed with that view.
		getActivity().unregisterReceiver(receiver); //这里必须和init中的对应
	}
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent;
			// Each row id opens its activity, and the logout row opens the confirmation dialog
			// instead. An id with no matching case does nothing.
			switch (v.getId()) {
			case R.id.ll_goperson:
				intent = new Intent(getActivity(),PersonsetActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_personal_qbcz:
				intent = new Intent(getActivity(),RechageActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_personal_xfzd:
				intent = new Intent(getActivity(),BilllistActivity.class);
				startActivity(intent);	
				break;	
			case R.id.ll_personal_wddd:
				intent = new Intent(getActivity(),MyrecoderActivity.class);
				startActivity(intent);	
				break;	
			case R.id.ll_personal_gywm:
				intent = new Intent(getActivity(),AboutActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_personal_lxwm:
				intent = new Intent(getActivity(),ContractActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_personal_tcdl:
				showDialog();
				break;
			}
		}
	};
	/**
	 * If the fragment is detached before the reply arrives, getActivity() returns null and the
	 * reply is dropped.
	 */
	class getData extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			// The request is a single form field, the stored uid, posted as UTF-8 to the URL
			// passed to execute().
			Map<String, String> param = new HashMap<>();
			param.put("uid", SPUtil.instance.getUid(appContext));
			String result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (getActivity() == null) {
				return;
			}
			// The response is shown only when it is non-null, not "err" and not empty; anything
			// else reads as a failed connection.
			if(result!=null && !result.equals("err") && !result.equals("")){
				JSONObject object;
				try {
					object = new JSONObject(result);
					// msg is read before success is checked, so a reply without msg fails the JSON
					// parse even when success is true. On success, obj must carry cname, uname,
					// cash, imgicon, mobilenum and sexName, and any missing key sends control to
					// the parse-error dialog.
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					if(value){
						JSONObject jb = object.getJSONObject("obj");
						String cname = jb.getString("cname");
						String name = jb.getString("uname");
						String money = jb.getString("cash");
						String icon = jb.getString("imgicon");
						String phone = jb.getString("mobilenum");
						String sex = jb.getString("sexName");
						SPUtil.instance.setUsersex(getActivity(), sex);
						SPUtil.instance.setUsername(getActivity(), name);
						SPUtil.instance.setUserCname(getActivity(), cname);
						SPUtil.instance.setUsermoney(getActivity(), money);
						SPUtil.instance.setUserhead(getActivity(), icon);
						SPUtil.instance.setUserphone(getActivity(), phone);
						// initData reads back the values just stored, so the screen always
						// reflects the cache rather than the raw reply.
						initData();
					}else{
						StringUtils.showDialog(""+errMsg, getActivity());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", getActivity());
				}
				}else{
					StringUtils.showDialog("连接服务器失败", getActivity());
				}
		
		}
	}
	 class updateDataReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Runs on the main thread and only re-reads SPUtil with no network call, so a
				// sender must update the cache before broadcasting.
				initData();
			}
		}
	 private void showDialog(){
		 CustomDialog.Builder dialog = new CustomDialog.Builder(getActivity());
		 // The negative button performs the logout and the positive button cancels, which is the
		 // reverse of the usual placement.
		 dialog.setTitle("提示").setMessage("退出登录后会清除个人信息和历史数据，下次登录依然可以使用本账号")
		 .setNegativeButton("退出登录", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The cache is cleared before LoginActivity starts. getActivity() is used again
				// after dismiss, so this relies on the fragment still being attached.
				setInfo();
				dialog.dismiss();	
				Intent intent = new Intent(getActivity(),LoginActivity.class);
				startActivity(intent);
				getActivity().finish();
			}
		}).setPositiveButton("取消",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.create().show();
	 }
	 private void setInfo(){

		// The fields are overwritten with "0" rather than removed. Any reader treating "0" as
		// empty must rely on that convention.
		SPUtil.instance.setUid(getActivity(), "0");
		 //店铺的信息
		SPUtil.instance.setDisplayOid(getActivity(), "0");
		 SPUtil.instance.setDisplayMoney(getActivity(), "0");
		 SPUtil.instance.setUserAdd(getActivity(), "0");
		 //个人信息
		 SPUtil.instance.setUserCname(getActivity(), "0");
		 SPUtil.instance.setUserhead(getActivity(), "0");
		 SPUtil.instance.setUserId3(getActivity(), "0");
		 SPUtil.instance.setUserphone(getActivity(), "0");
		SPUtil.instance.setUsersex(getActivity(),"0");

		appContext.stopActivity();
	 }

}
