/*
 * Shows one product passed in the launching Intent: its name and price, a swipeable banner pager
 * with up to three indicator dots, and a column of detail images. onCreate reads the product,
 * builds a one-item cart list, then initView binds views and starts getBanner. getBanner posts the
 * product id and, on success, fills the banner and detail data, attaches the pager adapter and
 * calls initDetial. Clicks open the review screen, pass the one-item cart list to ServiceActivity,
 * or post an add-to-cart request that sends two broadcasts on success. Views must be bound before
 * any task callback runs, because the callbacks write into them.
 */
package com.soldavel.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.FileUtils;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.LoadBitmap;
import com.soldavel.common.SPUtil;
import com.soldavel.common.StringUtils;
import com.soldavel.entity.Banners;
import com.soldavel.entity.Product;
import com.soldavel.entity.Shopcar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailActivity extends Activity {
	private List<Product> dataList;
	private TextView tv_name,tv_price;
	private Button btn_addshop,btn_service;
	/**
	 * This screen's product, set in onCreate; all listeners and tasks read it later.
	 */
	private Product p;
	private LinearLayout ll;
	private ArrayList<Shopcar> lists;
	private ImageView iv_back;
	private ViewPager adViewPager;
	private LinearLayout ll_detial;
	private List<ImageView> imageViews;
	private List<View> dots,dotList;
	private int currentItem = 0;
	private View dot0, dot1, dot2;
	private ScheduledExecutorService scheduledExecutorService;
	private List<Banners> adList;
	private List<String> dlist;
	private MyAdapter adapter;
    public static String IMAGE_CACHE_PATH = "imageloader/Cache";
    private AppContext appContext;
    private ImageLoader mImageLoader;
    private DisplayImageOptions options;
	private LoadBitmap manager;
	/**
	 * One listener is shared by four views and dispatches on view id; every case except back
	 * relies on p and lists having been set in onCreate.
	 */
	View.OnClickListener listener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_pllb:
				Intent intent=new Intent(ProductDetailActivity.this, EvaluateActivity.class);
				intent.putExtra("pid", p.getId());
				startActivity(intent);
				break;
			case R.id.btn_addshopcarservice:
				 if(lists==null){
					 StringUtils.showDialog("数据获取失败", ProductDetailActivity.this);
				 }else{
					 Intent intent2=new Intent(ProductDetailActivity.this, ServiceActivity.class);
					 // The ArrayList travels as a Serializable extra, so its Shopcar items must
					 // serialize as well for the extra to arrive.
					 intent2.putExtra("jsonlist", lists);
					 startActivity(intent2);
				 }
				break;
			case R.id.btn_addshopcar:				
				// The add-to-cart request starts only when connected; otherwise a dialog replaces
				// it, and a tap may start another task while one is still running.
				if(appContext.isNetworkConnected()){
					new addShopcar().execute("http://api.shop.example/c_car/addCart");
				}else{
					StringUtils.showDialog("无网络,请检查网络", ProductDetailActivity.this);
				}
				break;
			case R.id.iv_home_back:
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		System.out.println("onCreate！！！！！！！！！！");
		setContentView(R.layout.activity_detial);
		appContext=(AppContext) getApplication();
		appContext.addActivity(this);
		// The launching Intent must carry a Product under "product"; init and initView both call
		// methods on p, so this assignment has to come before them.
		p=(Product) getIntent().getSerializableExtra("product");
		lists=init();
		initView();
	}
	
	
	
	private void initView() {
		//body
		tv_name=(TextView) findViewById(R.id.tv_title);
		tv_price=(TextView) findViewById(R.id.tv_price);
		ll=(LinearLayout) findViewById(R.id.ll_pllb);
		ll_detial=(LinearLayout) findViewById(R.id.ll_detail);	
		//showbuy
		btn_addshop=(Button) findViewById(R.id.btn_addshopcar);
		btn_service=(Button) findViewById(R.id.btn_addshopcarservice);
		iv_back=(ImageView) findViewById(R.id.iv_home_back);
		//data
		tv_name.setText(p.getPname());
		tv_price.setText(p.getMoney());
		ll.setOnClickListener(listener);
		btn_addshop.setOnClickListener(listener);
		btn_service.setOnClickListener(listener);
		iv_back.setOnClickListener(listener);
		// The shared image loader is configured with the cache path here, before getBanner's
		// callback calls displayImage through mImageLoader.
		FileUtils.initImageLoader(this, IMAGE_CACHE_PATH);
		mImageLoader = ImageLoader.getInstance();
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		// Loading, empty-URI and failure all show the same placeholder; RGB_565 stores 2 bytes per
		// pixel instead of 4, so cached bitmaps take half the memory.
		options = builder.showStubImage(R.drawable.loading_bg_2)
				.showImageForEmptyUri(R.drawable.loading_bg_2)
				.showImageOnFail(R.drawable.loading_bg_2).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).build();
		// imageViews and dotList start empty and are filled by addDynamicView, while dots holds
		// the three fixed indicator views taken from the layout.
		imageViews = new ArrayList<ImageView>();
		dots =new ArrayList<View>();
		dotList=new ArrayList<View>();

		dot0 = findViewById(R.id.v_dot0);
		dot1 = findViewById(R.id.v_dot1);
		dot2 = findViewById(R.id.v_dot2);
		dots.add(dot0);
		dots.add(dot1);
		dots.add(dot2);

		adViewPager = (ViewPager) findViewById(R.id.vp);
		// Without a network no request is made, so the pager and detail column stay empty.
		if (appContext.isNetworkConnected()) {
			new getBanner().execute("http://api.shop.example/c_pro/prodetail");
		} else {
			StringUtils.showDialog("无网络", this);
		}	
	}
	/**
	 * Builds a one-item cart list with count 1, the product id and the stored user id; it is what
	 * the service button hands to ServiceActivity.
	 */
	private ArrayList<Shopcar> init(){
		ArrayList<Shopcar> list=new ArrayList<Shopcar>();
		Shopcar s=new Shopcar();
		s.setCount(1);
		s.setPid(p.getId());
		s.setUid(SPUtil.instance.getUid(this));
		list.add(s);
		return list;
	}

	/**
	 * doInBackground runs off the UI thread and only returns the raw response body; parsing and
	 * all view changes happen in onPostExecute on the UI thread.
	 */
	class getBanner extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... arg0) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("pid",p.getId()+"");
			String result = HttpUtils.submitPostData(param, "utf-8",arg0[0]);
			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An "err" body or an empty body both count as a failed connection and show a dialog.
			if (result.equals("err") || result == null || result.equals("")) {
				StringUtils.showDialog("连接服务器失败", ProductDetailActivity.this);
			} else {
				try {
					// The expected body is an object with "success" and "msg", and on success an
					// "obj" holding a "banner" array of URL strings and a "proinfo" array of
					// objects with "content"; any missing key throws JSONException and shows the
					// parse-error dialog.
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					if (value) {
						JSONArray blist=object.getJSONObject("obj").getJSONArray("banner");
						adList = new ArrayList<Banners>();
						for(int i=0;i<blist.length()&&i<dots.size();i++){
							Banners banner=new Banners();
							banner.setUrl(blist.getString(i));
							adList.add(banner);
						}
						// addDynamicView must run before setAdapter, because getCount and
						// instantiateItem read adList and imageViews as soon as the adapter is
						// attached.
						if(adList.size()>0){
							adapter = new MyAdapter();
							addDynamicView();
							adViewPager.setAdapter(adapter);
							adViewPager.setOnPageChangeListener(new MyPageChangeListener());
						}
						
						// Detail images are read even when the banner array is empty; when
						// "success" is false neither part is shown and no dialog appears.
						JSONArray delist=object.getJSONObject("obj").getJSONArray("proinfo");
						dlist=new ArrayList<String>();
						for(int i=0;i<delist.length();i++){
							JSONObject j=delist.optJSONObject(i);
							dlist.add(j.getString("content"));
						}
						initDetial();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", ProductDetailActivity.this);
				}
			}
		}
	}
	
	/**
	 * Appends one ImageView per detail URL to ll_detial in response order; a wrap-content height
	 * with adjustViewBounds lets each image's height follow its aspect ratio at full width.
	 */
	private void initDetial() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		params.width  = LinearLayout.LayoutParams.MATCH_PARENT;
		params.gravity = Gravity.CENTER;
		for(int i=0;i<dlist.size();i++){
			ImageView view=new ImageView(this);
			mImageLoader.displayImage(dlist.get(i),view, options);
			view.setPadding(5, 5, 5, 5);
			view.setLayoutParams(params);
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			view.setAdjustViewBounds(true);
			ll_detial.addView(view);
		}
		
		
	}
	/**
	 * Builds one ImageView per banner and reveals the matching dot, so the pager view at position
	 * i and its dot share index i.
	 */
	private void addDynamicView() {
		for (int i = 0; i < adList.size(); i++) {
			ImageView imageView = new ImageView(this);
			mImageLoader.displayImage(adList.get(i).getUrl(),imageView, options);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageViews.add(imageView);
			// dots holds exactly three views, so getBanner keeps at most three banners. Indexes
			// line up with pager positions.
			dots.get(i).setVisibility(View.VISIBLE);
			dotList.add(dots.get(i));
		}
	}
	
	/**
	 * The pages are the prebuilt ImageViews, and the view itself is the page key, which is why
	 * isViewFromObject compares identity and destroyItem removes the view it receives.
	 */
	private class MyAdapter extends PagerAdapter {


		@Override
		public int getCount() {
			return adList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = imageViews.get(position);
			// Each page is tagged with its Banners entry so its URL can be read back from the
			// view.
			iv.setTag(adList.get(position));
			((ViewPager) container).addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);

		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null saves no pager state, and restoreState ignores what it is given.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {

		}
	}

	/**
	 * Moves the highlight from the previous dot to the selected one; for example, going from page
	 * 0 to page 2 resets dot0, highlights dot2 and stores 2 as oldPosition.
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		private int oldPosition = 0;

		public void onPageSelected(int position) {
			currentItem = position;
			dots.get(oldPosition).setBackgroundResource(
					R.drawable.point_normal);
			dots.get(position).setBackgroundResource(R.drawable.point_select);
			oldPosition = position;
		}

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

	}
	/**
	 * Posts the user id, product id and a quantity of 1; on success it broadcasts the server's
	 * "carsize" string under "count", then sends a second broadcast with no extras before
	 * confirming.
	 */
	class addShopcar extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... arg0) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("uid", SPUtil.instance.getUid(ProductDetailActivity.this));
			param.put("pid", String.valueOf(p.getId()));
			param.put("buynum", "1");
			String result = HttpUtils.submitPostData(param, "utf-8", arg0[0]);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result.equals("err") || result==null ||result.equals("")){
				StringUtils.showDialog("连接服务器失败", ProductDetailActivity.this);
			}else{
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					if (value) {
						String carcount=object.getJSONObject("obj").getString("carsize");
						Intent intent=new Intent("com.soldavel.showshopcount");
						intent.putExtra("count", carcount);
						sendBroadcast(intent);
						Intent intent1=new Intent("com.soldavel.updateshop");
						sendBroadcast(intent1);
						StringUtils.showDialog("加入购物车成功", ProductDetailActivity.this);
					} else {
						// On failure the server's "msg" is shown as it is, and concatenating it
						// with "" turns a null into the text "null".
						StringUtils.showDialog(""+errMsg, ProductDetailActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", ProductDetailActivity.this);
				}
			}
			
		}
	}
}
