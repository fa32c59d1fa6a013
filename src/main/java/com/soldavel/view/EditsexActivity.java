/*
 * Lets the user pick a sex from two rows, each marked by a radio-style image, and submits the
 * choice. initView loads the stored value from SPUtil, normalises it and sets the images. Row
 * clicks then change both images and the sex field, which is the only value saveData sends. After
 * a successful reply the same value is written back to SPUtil before returning to
 * PersonsetActivity, so the stored value changes only when the server accepts it; failures show a
 * dialog and keep the screen open.
 */
package com.soldavel.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * 编辑性别界面
 */
public class EditsexActivity extends Activity {

    private ImageView iv_back;          //返回按钮
    private TextView tv_save;           //保存按钮
    private AppContext appContext;
    private LinearLayout ll_man;        //男
    private LinearLayout ll_woman;      //女
    private ImageView iv_man;           //男性状态
    private ImageView iv_woman;         //女性状态
    private ProgressDialog dialog;
    /**
     * Holds the label text that is sent as the sex parameter. initView replaces this initial value
     * before any click can read it.
     */
    private String sex = "男";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sex);
        appContext = (AppContext) getApplication();
        appContext.addActivity(this);
        initView();
    }

    private void initView() {
        // Must run before any save click, since onPreExecute shows this dialog and onPostExecute
        // dismisses it.
        dialog = new ProgressDialog(this) ;
        tv_save = (TextView) findViewById(R.id.tv_save);
        ll_man = (LinearLayout) findViewById(R.id.ll_man);
        ll_woman = (LinearLayout) findViewById(R.id.ll_woman);
        iv_man = (ImageView) findViewById(R.id.iv_man);
        iv_woman = (ImageView) findViewById(R.id.iv_women);
        iv_back = (ImageView) findViewById(R.id.iv_back);

        tv_save.setOnClickListener(listener);
        iv_back.setOnClickListener(listener);
        ll_man.setOnClickListener(listener);
        ll_woman.setOnClickListener(listener);

        // Maps the stored value: "0" marks the man row, "男" or "女" marks the matching row and
        // clears the other, and any other string falls back to the man row. After this block, sex
        // is therefore always "男" or "女".
        sex = SPUtil.instance.getUsersex(this);
        if(sex.equals("0")){
            // In this branch only iv_man's drawable is set; iv_woman keeps whatever the layout
            // gave it.
            iv_man.setImageDrawable(getResources().getDrawable(R.drawable.paytype_pressed));
            sex = "男";
        }else{
            if(sex.equals("男")){
                iv_man.setImageDrawable(getResources().getDrawable(R.drawable.paytype_pressed));
                iv_woman.setImageDrawable(getResources().getDrawable(R.drawable.paytype_normal)) ;
            }else  if(sex.equals("女")){
                iv_woman.setImageDrawable(getResources().getDrawable(R.drawable.paytype_pressed));
                iv_man.setImageDrawable(getResources().getDrawable(R.drawable.paytype_normal)) ;
            }else{
                iv_man.setImageDrawable(getResources().getDrawable(R.drawable.paytype_pressed));
                sex = "男";
            }
        }


    }


    /**
     * 监听器
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.iv_back:         //返回
                    Intent intent = new Intent(EditsexActivity.this, PersonsetActivity.class);
                    startActivity(intent);
                    finish();
                    break;

                case R.id.tv_save:          //保存
                    // Sends whatever sex currently holds, even if it equals the stored value and
                    // nothing was clicked.
                    if(appContext.isNetworkConnected()){
                        new saveData().execute("http://api.example/c_userinfo/editSex");
                    }else{
                        StringUtils.showDialog("无网络",EditsexActivity.this);
                    }
                    break;



                case R.id.ll_man:              //男
                    // Each row click sets both images, so exactly one row shows the pressed
                    // drawable, and updates sex to match.
                    iv_man.setImageDrawable(getResources().getDrawable(R.drawable.paytype_pressed));
                    iv_woman.setImageDrawable(getResources().getDrawable(R.drawable.paytype_normal)) ;
                    sex = "男";
                    break;
                case R.id.ll_woman:                //女
                    iv_woman.setImageDrawable(getResources().getDrawable(R.drawable.paytype_pressed));
                    iv_man.setImageDrawable(getResources().getDrawable(R.drawable.paytype_normal)) ;
                    sex = "女";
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
            dialog.setMessage("正在提交...");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {

            Map<String, String> param = new HashMap<String, String>();
            param.put("uid", SPUtil.instance.getUid(EditsexActivity.this));
            // Read on the worker thread, so the value sent is whatever sex held when
            // doInBackground ran.
            param.put("sex", sex);

            String result = HttpUtils.submitPostData(param, "utf-8",urls[0]);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Same reply convention as the other screens: null, "err" and "" mean no usable reply.
            if (result != null && !result.equals("err") && !result.equals("")) {
                try {
                    JSONObject jobj = new JSONObject(result);
                    boolean success = jobj.getBoolean("success");
                    String errMsg = jobj.getString("msg");
                    if (success) {
                        // The local copy is updated only after the server confirms, so a failed or
                        // rejected save leaves the stored sex as it was.
                        SPUtil.instance.setUsersex(EditsexActivity.this,sex);
                        Intent intent = new Intent(EditsexActivity.this, PersonsetActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        StringUtils.showDialog(""+errMsg,EditsexActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    StringUtils.showDialog("数据解析错误",EditsexActivity.this);
                }
            } else {
                StringUtils.showDialog("连接服务器失败",EditsexActivity.this);
            }
            // Dismissed after every outcome, including the success path that has already called
            // finish().
            dialog.dismiss();
        }
    }

}
