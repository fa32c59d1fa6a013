/*
 * Collects the text of a review for one order, identified by the "oid" string extra, and submits
 * it with the stored user id. Tapping submit copies the text into content, rejects empty text, and
 * starts saveData if the network is up. On a successful reply the screen just finishes, returning
 * to whatever launched it. Every other outcome shows a dialog and keeps the typed text in place.
 */
package com.soldavel.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.SPUtil;
import com.soldavel.common.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论界面
 */
public class EvaluateContentActivity extends Activity {

    private ImageView iv_back;
    private TextView tv_save;//提交
    private EditText et_content;
    private AppContext appContext;
    /**
     * getStringExtra returns null when the extra is absent, and that null goes into the request
     * map unchanged.
     */
    private String oid ;
    /**
     * Written by the submit click on the UI thread, then read by doInBackground, so it must be set
     * before execute.
     */
    private String content ;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate_content);
        appContext = (AppContext) getApplication();
        appContext.addActivity(this);
        oid = getIntent().getStringExtra("oid");
        initView();
    }

    private void initView() {
        dialog = new ProgressDialog(this);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_content = (EditText) findViewById(R.id.et_content);
        tv_save = (TextView) findViewById(R.id.tv_save);
        iv_back.setOnClickListener(listener);
        tv_save.setOnClickListener(listener);

    }


    /**
     * 监听器
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.iv_back:         //返回
                    finish();
                    break;
                case R.id.tv_save:             //提交评价
                    // Empty text shows a dialog, and break leaves the switch before any network
                    // check or request.
                    content = et_content.getText().toString() ;
                    if(StringUtils.isEmpty(content)){
                        StringUtils.showDialog("评价内容不能为空",EvaluateContentActivity.this);
                        break;
                    }
                     if(appContext.isNetworkConnected()){
                            new saveData().execute("http://api.example/c_remark/saveReamrk");
                     }else{
                            StringUtils.showDialog("无网络",EvaluateContentActivity.this);
                     }
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * 保存数据
     */
    class saveData extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("正在保存...");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {

            Map<String, String> param = new HashMap<String, String>();
            param.put("uid", SPUtil.instance.getUid(EvaluateContentActivity.this));
            param.put("oid",oid);
            // The review text travels in the "rtext" parameter, the same key the review list reads
            // back.
            param.put("rtext",content);

            String result = HttpUtils.submitPostData(param, "utf-8",urls[0]);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // null, "err" and "" are all reported as a failed connection.
            if (result != null && !result.equals("err") && !result.equals("")) {
                try {
                    JSONObject jobj = new JSONObject(result);
                    boolean success = jobj.getBoolean("success");
                    String errMsg = jobj.getString("msg");
                    if (success) {
                      // No result is set for the caller, which only sees that this screen closed.
                      finish();
                    } else {
                        StringUtils.showDialog(""+errMsg,EvaluateContentActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    StringUtils.showDialog("数据解析错误",EvaluateContentActivity.this);
                }
            } else {
                StringUtils.showDialog("连接服务器失败",EvaluateContentActivity.this);
            }
            // Dismissed after every outcome, so the spinner never outlives the request.
            dialog.dismiss();
        }
    }

}
