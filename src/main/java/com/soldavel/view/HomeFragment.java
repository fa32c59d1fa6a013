/*
 * Shows a grid of products. When its view is created, it sets image-loading options, makes a tap
 * open ProductDetailActivity with the tapped product, and, if online, starts getData. getData
 * posts page 1 with 100 rows, builds a Product for each entry of obj.list, and calls initAdapter.
 * The field dataList is shared by the task, the adapter and the click listener. It stays null
 * until the first successful reply, and the adapter is created only after it has been assigned.
 * Relative icon paths get the admin host prepended before loading.
 */
package com.soldavel.view;

import android.content.Intent;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.StringUtils;
import com.soldavel.entity.Product;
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

public class HomeFragment extends Fragment {
	/**
	 * Null until the first successful load; each later load replaces it with a new list.
	 */
	private List<Product> dataList;
	private GridView pgridView;
	private ProductAdapter adapter;
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;
	private AppContext appContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so appContext is set when initView checks the
		// network.
		appContext = (AppContext) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.activity_main_home, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		mImageLoader = ImageLoader.getInstance();
		// The same drawable serves as placeholder while loading, for an empty URI and on failure.
		// RGB_565 stores 2 bytes per pixel instead of 4, and EXACTLY scales each image to its
		// target view's size.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loading_bg_2)
				.showImageForEmptyUri(R.drawable.loading_bg_2)
				.showImageOnFail(R.drawable.loading_bg_2).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();
		pgridView = (GridView) view.findViewById(R.id.pgridView);
		pgridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
				// The grid position indexes dataList directly, which works because the adapter
				// lays out rows in list order.
				intent.putExtra("product", dataList.get(position));
				startActivity(intent);
			}
		});
		// The network is checked only when the view is built, so each re-creation of the view
		// fetches the list again.
		if (appContext.isNetworkConnected()) {
			new getData().execute("http://api.shopapp.example/c_pro/prolist");
		} else {
			StringUtils.showDialog("无网络", getActivity());
		}
	}

	/**
	 * The first call creates and attaches the adapter; later calls only notify it, because the
	 * adapter reads the dataList field on every call and sees the replaced list.
	 */
	private void initAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new ProductAdapter();
			pgridView.setAdapter(adapter);
		}
	}

	class ProductAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// No null check is needed on the shown path: the adapter is created only in
			// initAdapter, after dataList has been assigned.
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the product; the click listener reads dataList itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled. Inflation and the findViewById lookups happen only for new rows,
			// and later rows get their views back from the ViewHolder kept in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				// Inflating with a null parent means the item root's layout_ attributes are not
				// applied against the grid.
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.product_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.price = (TextView) convertView.findViewById(R.id.tv_price);
				holder.url = (ImageView) convertView.findViewById(R.id.iv_shoppic);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(dataList.get(position).getPname());
			// The money string is shown as-is after a fullwidth yen sign: "88.00" becomes
			// "￥88.00".
			holder.price.setText("￥" + dataList.get(position).getMoney());
			String url = dataList.get(position).getIcon();
			if (StringUtils.ifNull(url)) {
				holder.url.setImageResource(R.drawable.umeng_socialize_share_pic);
			} else {
				// Any URL that contains "http" anywhere is used unchanged; a path such as
				// "/upload/a.png" gets the admin host put in front.
				if (!url.contains("http")) {
					url = "http://admin.shopapp.example" + url;
				}
				mImageLoader.displayImage(url, holder.url, options);
			}
			return convertView;
		}
	}

	class ViewHolder {
		TextView name, price;
		/**
		 * The field named url holds the image view, not the address string.
		 */
		ImageView url;
	}

	class getData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> param = new HashMap<String, String>();
			// The request is fixed to the first page of 100 rows, so no more than 100 products are
			// listed.
			param.put("page", "1");
			param.put("rows", "100");
			String result = HttpUtils.submitPostData(param, "utf-8", params[0]);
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
						// Expects a reply of the form
						// {"success":true,"msg":...,"obj":{"list":[...]}}, with id, pname, money
						// and icon on each entry.
						JSONArray ja = object.getJSONObject("obj").getJSONArray("list");
						// dataList is replaced before the loop runs. If an entry throws partway,
						// the list keeps the rows parsed so far, and initAdapter is not called.
						dataList = new ArrayList<Product>();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject j = ja.optJSONObject(i);
							Product p = new Product();
							p.setId(j.getInt("id"));
							p.setPname(j.getString("pname"));
							p.setMoney(j.getString("money"));
							p.setIcon(j.getString("icon"));
							dataList.add(p);
						}
						initAdapter();
					} else {
						StringUtils.showDialog("" + errMsg, getActivity());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", getActivity());
				}
			} else {
				StringUtils.showDialog("连接服务器失败", getActivity());
			}
		}
	}
}
