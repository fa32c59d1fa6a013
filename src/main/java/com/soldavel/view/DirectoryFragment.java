/*
 * Shows the user's contacts in four groups: three named groups, each with a count header and its
 * own ListView, and ungrouped contacts in a swipe list whose right-hand button deletes the
 * contact. getData posts the stored uid to the server and rebuilds the group lists and counts from
 * the JSON reply. It then pushes the counts to the headers and the ungrouped list to the swipe
 * adapter. Tapping a group header shows only that group's ListView, bound to a fresh adapter over
 * the list fetched last. A delete runs delData, which on success starts getData again so the
 * screen reloads; fetches run when the view is built and on every resume, each only while the
 * network is up.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavel.R;
import com.soldavel.adapter.SwipeAdapter;
import com.soldavel.api.AppContext;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.SPUtil;
import com.soldavel.common.StringUtils;
import com.soldavel.constant.SwipeListView;
import com.soldavel.entity.Friends;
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

/**
 * 通讯录
 */
public class DirectoryFragment extends Fragment {
	
	private ListView lv_hb,lv_dp,lv_yyzx;
	private SwipeListView lv_other;
	/**
	 * Contacts per group, filled by getData: hLists for "伙伴", dLists for "店铺", yLists for "运营中心"
	 * and oLists for the unnamed group. Each is replaced by a new list when its group appears in a
	 * reply, so a group missing from a reply keeps its older contents.
	 */
	private List<Friends> hLists = new ArrayList<Friends>();
	private List<Friends> dLists = new ArrayList<Friends>();
	private List<Friends> yLists = new ArrayList<Friends>();
	private List<Friends> oLists = new ArrayList<Friends>();
	private TextView tv_hb,tv_dp,tv_yyzx;
	private TextView tv_add;
	private ImageView iv_hb,iv_dp,iv_yyzx;
	private LinearLayout ll_hb,ll_dp,ll_yyzx;
	/**
	 * adapter is rebuilt on each header tap, while adapter1 is created once and then refreshed
	 * through dataChange.
	 */
	private FriendAdapter adapter;
	private SwipeAdapter adapter1;
	private DisplayImageOptions options;
	private ImageLoader mImageLoader;
	private AppContext appContext;
	/**
	 * Group sizes exactly as the server sends them; initData shows them unchanged in the headers.
	 */
	private String hcount,dcount,ycount;
	/**
	 * Phone number of the contact whose delete button was tapped last.
	 */
	private String phone;
	private updateDataReceiver receiver;
	private boolean IFUPDATE = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the app's Application class to be AppContext, which supplies the
		// network check made before each request.
		appContext = (AppContext) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_main_directory, container, false);
		initView(view);
		init();
		return view;
	}

	private void initView(View view) {
		
		// One options object is shared by every avatar load in FriendAdapter, and the same default
		// user drawable stands in while loading, for an empty URI and on failure.
		mImageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.unlogin_user)          //设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.unlogin_user)  //设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.unlogin_user)       //设置图片加载或解码过程中发生错误显示的图片   
		.cacheInMemory(true)                        //设置下载的图片是否缓存在内存中
		.cacheOnDisc(true)                          //设置下载的图片是否缓存在SD卡中
		.bitmapConfig(Bitmap.Config.RGB_565)        //设置图片的解码类型，防止内存溢出
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();  
		
		ll_hb = (LinearLayout) view.findViewById(R.id.ll_hb);
		ll_dp = (LinearLayout) view.findViewById(R.id.ll_dp);
		ll_yyzx = (LinearLayout) view.findViewById(R.id.ll_yyzx);
		tv_hb = (TextView) view.findViewById(R.id.tv_hb);
		tv_dp = (TextView) view.findViewById(R.id.tv_dp);
		tv_yyzx = (TextView) view.findViewById(R.id.tv_yyzx);
		tv_add =(TextView) view.findViewById(R.id.tv_addfriends);
		lv_hb = (ListView) view.findViewById(R.id.lv_hb);
		lv_dp = (ListView) view.findViewById(R.id.lv_dp);
		lv_yyzx = (ListView) view.findViewById(R.id.lv_yyzx);
		lv_other = (SwipeListView) view.findViewById(R.id.lv_other);
			// All four clickable views share one listener, which tells them apart by view id.
			ll_hb.setOnClickListener(listener);
			ll_dp.setOnClickListener(listener);
			ll_yyzx.setOnClickListener(listener);
			tv_add.setOnClickListener(listener);
		// The directory is requested only when connected; otherwise a dialog is shown and the
		// lists stay empty until a later resume or delete refresh.
		if(appContext.isNetworkConnected()){
			new getData().execute("http://api.app.example/c_book/downline");
		}else{
			StringUtils.showDialog("无网络",getActivity());
		}
	}
	private void init(){
		// The receiver listens on the hosting activity for the update-friends action and is
		// unregistered in onDestroyView, so each view creation registers a new one.
		receiver = new updateDataReceiver();
		IntentFilter filter = new IntentFilter("com.soldavel.updatefriends");
		getActivity().registerReceiver(receiver, filter);
	}
	
	/**
	 * Called after each successful parse; it writes the raw size strings into the three group
	 * headers.
	 */
	private void initData(){
		tv_hb.setText(hcount);
		tv_dp.setText(dcount);
		tv_yyzx.setText(ycount);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		System.out.println("SHopFragment onResume=====================");
		IFUPDATE=true;
		// onResume follows onCreateView, so on first display this request runs as well as the one
		// in initView; whichever reply is handled last sets the lists.
		if(appContext.isNetworkConnected()){
			new getData().execute("http://api.app.example/c_book/downline");
		}else{
			StringUtils.showDialog("无网络",getActivity());
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// This unregisters the receiver registered in init, pairing onCreateView with onDestroyView.
		getActivity().unregisterReceiver(receiver);
	}

	View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_hb:
				// The list is passed as it stands at tap time, so a header tapped before any reply
				// shows an empty list.
				initHbAdapter(hLists);
				break;
			case R.id.ll_dp:
				initDpAdapter(dLists);
				break;
			case R.id.ll_yyzx:
				initYyzxAdapter(yLists);
				break;
			case R.id.tv_addfriends:
				Intent intent = new Intent(getActivity(),AddFriendsActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}};
	
	/**
	 * 伙伴
	 */
	private void initHbAdapter(List<Friends> list){
		// Only one of the three group lists is visible at a time; the other two use GONE so they
		// take no space.
		lv_hb.setVisibility(View.VISIBLE);
		lv_dp.setVisibility(View.GONE);
		lv_yyzx.setVisibility(View.GONE);
		// A new adapter over the current list is made on each tap, so reloaded contacts appear
		// only after the header is tapped again.
		adapter = new FriendAdapter(list);
		lv_hb.setAdapter(adapter);
	}
	
	/**
	 * 店铺
	 */
	private void initDpAdapter(List<Friends> list){
		lv_hb.setVisibility(View.GONE);
		lv_dp.setVisibility(View.VISIBLE);
		lv_yyzx.setVisibility(View.GONE);
		adapter = new FriendAdapter(list);
		lv_dp.setAdapter(adapter);
	}
	
	/**
	 * 运营中心
	 */
	private void initYyzxAdapter(List<Friends> list){
		lv_hb.setVisibility(View.GONE);
		lv_dp.setVisibility(View.GONE);
		lv_yyzx.setVisibility(View.VISIBLE);
		adapter = new FriendAdapter(list);
		lv_yyzx.setAdapter(adapter);
	}
	
	/**
	 * 其他
	 */
	private void initOtherAdapter(List<Friends> list){
		// oLists has to match what adapter1 displays, because onRightItemClick turns the clicked
		// position into a contact through oLists.
		oLists = list;
		// The first call builds the adapter with the swipe list's right-view width; later calls
		// hand the new list to the existing adapter.
		if (adapter1 != null) {
			adapter1.dataChange(oLists);
		} else {
			adapter1 = new SwipeAdapter(getActivity(), oLists,lv_other.getRightViewWidth());
			lv_other.setAdapter(adapter1);
		}
		
		// 右侧滑出按钮：删除该联系人
		adapter1.setOnRightItemClickListener(new SwipeAdapter.onRightItemClickListener() {

			@Override
			public void onRightItemClick(View v, int position) {
				
				// The position is an index into oLists. The phone number goes with the request, so
				// a second tap cannot change it before delData sends it.
				Friends f = oLists.get(position);
			
				phone = f.getPhone();
				
				// The delete is sent only when connected; on success delData refetches the whole
				// directory.
				if(appContext.isNetworkConnected()){
					new delData().execute("http://api.app.example/c_book/delRecommend", phone);
				}else{
					StringUtils.showDialog("无网络",getActivity());
				}
			}
		});
		// Row taps on the swipe list do nothing; only the right-hand button acts.
		lv_other.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {
			}
		});
	}
	/**
	 * 好友adapter
	 */
	class FriendAdapter extends BaseAdapter{
		private List<Friends> dataList;

		public FriendAdapter(List<Friends> dataList){
			this.dataList = dataList;
		}
		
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
			ViewHolder holder = null;
			// Recycled rows reuse their ViewHolder from the view tag, so findViewById runs only
			// when a row is first inflated.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.friends_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.url = (ImageView) convertView.findViewById(R.id.iv_url);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.name.setText(dataList.get(position).getName());
			String url = dataList.get(position).getFurl();
			// An empty URL sets the default drawable directly, which also replaces any avatar left
			// over on a recycled row.
			if(StringUtils.isEmpty(url)){
				holder.url.setImageResource(R.drawable.unlogin_user);
			}else{
				// Any URL without "http" in it is treated as a server path and gets the admin host
				// prepended; for example "/img/a.png" becomes that host followed by "/img/a.png".
				// A URL containing "http" anywhere is used as is.
				if(!url.contains("http")){
					url = "http://admin.app.example" + url;
				}
				mImageLoader.displayImage(url,holder.url, options);
			}
			return convertView;
		}
		
	}
	
	class ViewHolder{
		TextView name;
		ImageView url;
	}
	/**
	 * Posts the stored uid to the URL given as the first parameter and parses the raw reply on the
	 * UI thread.
	 */
	class getData extends AsyncTask<String ,Void ,String>{

		@Override
		protected String doInBackground(String... arg0) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(appContext));
			String result = HttpUtils.submitPostData(param, "utf-8", arg0[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The fragment may be detached by the time the reply arrives; without an activity the
			// dialogs and view updates below cannot run, so the reply is dropped.
			if (getActivity() == null) {
				return;
			}
			// A reply of "err" or an empty string shows the server-failure dialog instead of
			// parsing.
			if(!result.equals("err")&&result!=null&&!result.equals("")){
				try {
					boolean value;
					String errMsg;
					JSONObject object = new JSONObject(result);
					// success and msg are both required keys. If either is missing, getBoolean or
					// getString throws and the parse-error dialog is shown, even for a successful
					// reply.
					value = object.getBoolean("success");
					errMsg = object.getString("msg");
					if (value) {
						JSONArray ja = object.getJSONArray("obj");
						for(int i=0;i<ja.length();i++){
							JSONObject jb = ja.optJSONObject(i);
							// Groups are told apart by their keys. A group with no name and no
							// size is skipped, one with no name but a size holds the ungrouped
							// contacts, and a named group is matched against the three group
							// names, with any other name ignored.
							if(jb.isNull("name")&&jb.isNull("size")){
								continue;
							}else if(jb.isNull("name")&&!jb.isNull("size")){
								// 无分组名称的为其他联系人
								oLists = new ArrayList<Friends>();
								// Ungrouped contacts carry no avatar URL: only uname, uid and
								// mobilenum are read, and a missing one throws and aborts the
								// whole parse.
								JSONArray friends1 = jb.getJSONArray("friends");
								for(int j=0;j<friends1.length();j++){
									JSONObject f = friends1.optJSONObject(j);
									Friends fs = new Friends();
									fs.setName(f.getString("uname"));
									fs.setFid(f.getInt("uid"));
									fs.setPhone(f.getString("mobilenum"));
									oLists.add(fs);
								}
							}else{
								if(jb.get("name").equals("伙伴")){
									// The size string is kept as sent for the header and is not
									// checked against the number of friends parsed.
									hcount = jb.getString("size");
									hLists = new ArrayList<Friends>();
									JSONArray friends1 = jb.getJSONArray("friends");
									for(int j=0;j<friends1.length();j++){
										JSONObject f = friends1.optJSONObject(j);
										Friends fs = new Friends();
										fs.setName(f.getString("uname"));
										fs.setFid(f.getInt("uid"));
										fs.setFurl(f.getString("imgicon"));
										fs.setPhone(f.getString("mobilenum"));
										hLists.add(fs);
									}
								}else if(jb.get("name").equals("店铺")){
									dcount = jb.getString("size");
									dLists = new ArrayList<Friends>();
									JSONArray friends1 = jb.getJSONArray("friends");
									for(int j=0;j<friends1.length();j++){
										JSONObject f = friends1.optJSONObject(j);
										Friends fs = new Friends();
										fs.setName(f.getString("uname"));
										fs.setFid(f.getInt("uid"));
										fs.setFurl(f.getString("imgicon"));
										fs.setPhone(f.getString("mobilenum"));
										dLists.add(fs);
									}
								}else if(jb.get("name").equals("运营中心")){
									ycount = jb.getString("size");
									yLists = new ArrayList<Friends>();
									JSONArray friends1 = jb.getJSONArray("friends");
									for(int j=0;j<friends1.length();j++){
										JSONObject f = friends1.optJSONObject(j);
										Friends fs = new Friends();
										fs.setName(f.getString("uname"));
										fs.setFid(f.getInt("uid"));
										fs.setFurl(f.getString("imgicon"));
										fs.setPhone(f.getString("mobilenum"));
										yLists.add(fs);
									}
								}
								
							}
							
						}
						// Headers and the swipe list refresh only after the whole array parses;
						// the three group ListViews are not rebound here.
						initData();
						
						// oLists is the list from this reply if the reply had an unnamed group,
						// otherwise the previous one.
						initOtherAdapter(oLists);
						
					} else {
						StringUtils.showDialog(errMsg+"", getActivity());
						return;
					}
				} catch (JSONException e) {
					StringUtils.showDialog("数据解析错误", getActivity());
					e.printStackTrace();
				}
			}else{
				StringUtils.showDialog("连接服务器失败", getActivity());
				return;
			}
		}

	}
	
	/**
	 * This task deletes the recommended contact whose phone number is its second parameter, then
	 * reloads the directory on success.
	 */
	class delData extends AsyncTask<String ,Void ,String>{

		@Override
		protected String doInBackground(String... arg0) {
			// arg0[0] is the URL and arg0[1] is the phone sent as rphone; the uid again comes from
			// stored preferences.
			Map<String, String> param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(appContext));
			param.put("rphone", arg0[1]);
			String result = HttpUtils.submitPostData(param, "utf-8", arg0[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (getActivity() == null) {
				return;
			}
			if(!result.equals("err")&&result!=null&&!result.equals("")){
				try {
					boolean value;
					String errMsg;
					JSONObject object = new JSONObject(result);
					value = object.getBoolean("success");
					errMsg = object.getString("msg");
					// A successful delete triggers a full refetch rather than removing the row
					// locally, so the swipe list changes only once getData's reply is parsed.
					if (value) {
						if(appContext.isNetworkConnected()){
							new getData().execute("http://api.app.example/c_book/downline");
						}else{
							StringUtils.showDialog("无网络",getActivity());
						}
					} else {
						StringUtils.showDialog(""+errMsg, getActivity());
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", getActivity());
				}
			}else{
				StringUtils.showDialog("连接服务器失败", getActivity());
				return;
			}
		}

	}
	/**
	 * Receives the update-friends broadcast registered in init and only sets IFUPDATE; no fetch
	 * starts here.
	 */
	class updateDataReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			IFUPDATE =true;
		}
		
	}
}
