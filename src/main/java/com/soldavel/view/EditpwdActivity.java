/*
 * Lets the signed-in user change their password. When save is tapped, the three text fields are
 * checked locally and then sent in a background POST along with the stored user id. The click
 * listener copies the field text into newpwd, repwd and oldpwd before starting saveData, because
 * doInBackground reads oldpwd and newpwd from those fields. The reply is parsed on the UI thread:
 * success opens PersonsetActivity and closes this screen, and every other outcome shows a dialog
 * and leaves the screen open.
 */
package com.soldavel.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
 * 修改密码界面
 */
public class EditpwdActivity extends Activity {


    private TextView tv_forget,tv_save;          //忘记密码、保存
    private ImageView iv_back;           //返回键
    private AppContext appContext;
    /**
     * One spinner is reused for every save attempt: it is created in initView, shown in
     * onPreExecute and dismissed at the end of onPostExecute.
     */
    private ProgressDialog dialog;

    /**
     * These three fields are shared with saveData: the save click writes them on the UI thread,
     * and doInBackground later reads them on a worker thread.
     */
    private String newpwd ;
    private String repwd ;
    private String oldpwd ;
    private EditText et_pwd ;
    private EditText et_oldpwd ;
    private EditText et_repwd ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (AppContext) getApplication();
        appContext.addActivity(this);
        setContentView(R.layout.activity_editpwd);
        initView();
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout; in the
     * other order every lookup would return null.
     */
    private void initView() {
        dialog = new ProgressDialog(this) ;
        et_pwd = (EditText) findViewById(R.id.et_newpwd) ;
        et_repwd = (EditText) findViewById(R.id.et_repwd) ;
        et_oldpwd = (EditText) findViewById(R.id.et_oldpwd) ;

        tv_save = (TextView) findViewById(R.id.tv_save);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_forget = (TextView) findViewById(R.id.tv_forget) ;

        tv_forget.setOnClickListener(listener);
        iv_back.setOnClickListener(listener);
        tv_save.setOnClickListener(listener);

    }

    /**
     * 监听器
     */
    View.OnClickListener listener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.iv_back:         //返回
                    // Starts a fresh PersonsetActivity and finishes this one, rather than only
                    // popping back.
                    Intent intent = new Intent(EditpwdActivity.this, PersonsetActivity.class);
                    startActivity(intent);
                    finish();
                    break;

                case R.id.tv_save:          //保存
                    // The checks run in the order old, new, repeat, then match. The first failure
                    // shows its dialog and break leaves the switch, so no request is sent.
                    // Example: old "a", new "b", repeat "c" passes all three emptiness checks and
                    // stops at the mismatch.
                    newpwd = et_pwd.getText().toString() ;
                    repwd = et_repwd.getText().toString() ;
                    oldpwd = et_oldpwd.getText().toString() ;
                    if(StringUtils.isEmpty(oldpwd)){
                        StringUtils.showDialog("旧密码不能为空",EditpwdActivity.this);
                        break;
                    }
                    if(StringUtils.isEmpty(newpwd)){
                        StringUtils.showDialog("密码不能为空",EditpwdActivity.this);
                        break;
                    }
                    if(StringUtils.isEmpty(repwd)){
                        StringUtils.showDialog("重复密码不能为空",EditpwdActivity.this);
                        break;
                    }
                    if(!newpwd.equals(repwd)){
                        StringUtils.showDialog("重复密码错误",EditpwdActivity.this);
                        break;
                    }
                    if(appContext.isNetworkConnected()){
                        new saveData().execute("http://api.example/c_userinfo/editPwd");
                    }else{
                        StringUtils.showDialog("无网络",EditpwdActivity.this);
                    }
                    break;



                case R.id.tv_forget:              //忘记原密码
                    Intent intent_forget = new Intent(EditpwdActivity.this, ForgetOne.class);
                    // This screen is not finished here, so it stays behind ForgetOne, unlike on
                    // the back-arrow path.
                    startActivity(intent_forget);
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
            dialog.setMessage("保存中...");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {

            Map<String, String> param = new HashMap<String, String>();
            // The account is chosen by the uid from SPUtil, not by anything on screen. repwd is
            // only compared locally and is never sent.
            param.put("uid", SPUtil.instance.getUid(EditpwdActivity.this));
            param.put("oldpwd",oldpwd);
            param.put("newpwd",newpwd);

            String result = HttpUtils.submitPostData(param, "utf-8",urls[0]);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Null, "err" and the empty string all count as a connection failure; any other text
            // goes on to JSON parsing.
            if (result != null && !result.equals("err") && !result.equals("")) {
                try {
                    JSONObject jobj = new JSONObject(result);
                    // getBoolean and getString throw JSONException when their key is missing, so a
                    // valid JSON reply without "success" or "msg" still ends in the parse-error
                    // dialog.
                    boolean success = jobj.getBoolean("success");
                    String errMsg = jobj.getString("msg");
                    if (success) {
                        Intent intent = new Intent(EditpwdActivity.this, PersonsetActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        StringUtils.showDialog(""+errMsg,EditpwdActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    StringUtils.showDialog("数据解析错误",EditpwdActivity.this);
                }
            } else {
                StringUtils.showDialog("连接服务器失败",EditpwdActivity.this);
            }
            // Runs on every path, including after finish() on success.
            dialog.dismiss();
        }
    }
}
