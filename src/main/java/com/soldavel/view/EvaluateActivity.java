/*
 * Shows the reviews of one product, identified by the integer pid from the intent, in a list.
 * initView sets up the image loader and its display options. If the network is up, getList posts
 * the product id with a fixed page request and parses the reply on the UI thread into Evaluate
 * objects. EvaluateAdapter reads dataList by position, reuses row views through ViewHolder, and
 * loads each reviewer's avatar through the shared ImageLoader. The adapter is attached only when
 * at least one review arrived; otherwise, and on each error, a dialog tells the user why the list
 * is empty.
 */
package com.soldavel.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.FileUtils;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.StringUtils;
import com.soldavel.entity.Evaluate;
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
 * 评价界面
 */
public class EvaluateActivity extends Activity {

    private ImageView iv_back;
    private ListView lv;
    /**
     * Defaults to 0 when the intent has no "pid" extra, and that 0 is sent to the server as-is.
     */
    private int pid ;
    /**
     * Replaced wholesale by each successful parse. The adapter reads this field directly instead
     * of keeping its own copy, so getCount and getView always see the latest list.
     */
    private List<Evaluate> dataList;
    private EvaluateAdapter adapter;
    private AppContext appContext;

    private ImageLoader mImageLoader;
    private DisplayImageOptions options;
    /**
     * Cache directory name handed to FileUtils.initImageLoader.
     */
    public static String IMAGE_CACHE_PATH = "imageloader/Cache"; // 图片缓存路径


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate);
        appContext = (AppContext) getApplication();
        appContext.addActivity(this);
        pid = getIntent().getIntExtra("pid",0);
        initView();
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        lv = (ListView) findViewById(R.id.lv_evaluate);

        iv_back.setOnClickListener(listener);

        // Runs before the adapter exists, so the loader is set up before getView first calls
        // displayImage.
        FileUtils.initImageLoader(this, IMAGE_CACHE_PATH);
        mImageLoader = ImageLoader.getInstance();

        // One placeholder serves for loading, empty URI and failure, and images are cached in
        // memory and on disk. RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving
        // bitmap memory but dropping alpha; EXACTLY scales each image to the target view size.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.loading_bg_2)
                .showImageForEmptyUri(R.drawable.loading_bg_2)
                .showImageOnFail(R.drawable.loading_bg_2)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        // Without a network no request is made, and the list never gets an adapter.
        if (appContext.isNetworkConnected()) {
            new getList().execute("http://api.example/c_pro/remarks");
        } else {
            StringUtils.showDialog("无网络", EvaluateActivity.this);
        }

    }


    /**
     * 监听器
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.iv_back:             //返回
                    finish();
                    break;

                default:
                    break;
            }

        }
    };


    class getList extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            Map<String, String> param = new HashMap<String, String>();
            param.put("pid", String.valueOf(pid));
            // Asks only for page 1 with 100 rows; no later page is ever requested.
            param.put("page", "1");
            param.put("rows", "100");

            String result = HttpUtils.submitPostData(param, "utf-8", urls[0]);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null && !result.equals("err") && !result.equals("")) {
                try {
                    JSONObject jobj = new JSONObject(result);
                    boolean success = jobj.getBoolean("success");
                    jobj.getString("msg");
                    // When success is false, nothing happens: no adapter and no dialog.
                    if (success) {
                        JSONArray blist = jobj.getJSONObject("obj").getJSONArray("list");
                        dataList = new ArrayList<Evaluate>();
                        for (int i = 0; i < blist.length(); i++) {
                            JSONObject j = blist.optJSONObject(i);
                            Evaluate e = new Evaluate();
                            // Each of the five keys must be present. One missing key throws
                            // JSONException, which discards the whole list, including the entries
                            // already read, and shows the parse-error dialog.
                            e.setContent(j.getString("rtext"));
                            e.setPname(j.getString("pname"));
                            e.setTime(j.getString("rtime"));
                            e.setUser_head(j.getString("imgicon"));
                            e.setUser_name(j.getString("uname"));
                            dataList.add(e);
                        }

                        // Example: a reply with an empty "list" array leaves dataList at size 0,
                        // so the user sees the no-reviews dialog instead of a blank list.
                        if (dataList.size() > 0) {
                            adapter = new EvaluateAdapter();
                            lv.setAdapter(adapter);
                        } else {
                            StringUtils.showDialog("还没有评价", EvaluateActivity.this);
                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    StringUtils.showDialog("数据解析错误", EvaluateActivity.this);
                }
            } else {
                StringUtils.showDialog("连接服务器失败", EvaluateActivity.this);
            }
        }
    }

    class EvaluateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position index, not the Evaluate; code needing the item must read
            // dataList itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its children looked up only when there is no recycled
            // view; otherwise the cached holder is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.evaluate_item, null);
                holder.uname = (TextView) convertView.findViewById(R.id.tv_name);
                holder.content = (TextView) convertView.findViewById(R.id.tv_evaluate_content);
                holder.time = (TextView) convertView.findViewById(R.id.tv_time);
                holder.type = (TextView) convertView.findViewById(R.id.tv_type);
                holder.uurl = (ImageView) convertView.findViewById(R.id.iv_head);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.uname.setText(dataList.get(position).getUser_name());
            holder.content.setText(dataList.get(position).getContent());
            holder.time.setText(dataList.get(position).getTime());
            // The product name is shown after a fixed label prefix.
            holder.type.setText("产品类型    :" +dataList.get(position).getPname());
            String url = dataList.get(position).getUser_head();
            // An avatar URL that is empty or ends in "portrait.gif" shows the bundled drawable;
            // only other URLs go through the loader.
            if(url.endsWith("portrait.gif")||StringUtils.isEmpty(url)){
                holder.uurl.setImageResource(R.drawable.umeng_socialize_share_pic);
            }else{
                if(!url.contains("http")){
                    url = "http://api.example"+url;
                }
                mImageLoader.displayImage(url,holder.uurl,options);
            }
            return convertView;
        }
    }
    /**
     * Caches a row's child views in the row's tag, so findViewById runs once per inflated row
     * instead of on every bind.
     */
    class ViewHolder {
        TextView uname;
        TextView time;
        TextView type;
        TextView content;
        ImageView uurl;

    }
}
