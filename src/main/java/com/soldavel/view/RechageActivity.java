/*
 * Lets the user pick one of four fixed recharge amounts and a payment option, then requests a
 * prepaid order from the server and hands it to the WeChat SDK. money holds the chosen amount as a
 * string, starting at "100", and the matching init method highlights one button. Only a tap on
 * ll_wx starts getWxId, which reads money at that moment, shows a progress dialog, posts the order
 * and builds a PayReq from the reply. The ll_alipay option only swaps the two icons.
 */
package com.soldavel.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.SPUtil;
import com.soldavel.common.StringUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RechageActivity extends Activity {
	private ImageView iv_back,iv_wx,iv_alipay;
	private LinearLayout ll_wx,ll_alipay;
	private RadioButton rb_money100,rb_money200,rb_money500,rb_money1000;
	private ProgressDialog dialog;
	/**
	 * The amount defaults to "100" even if no amount button is tapped; getWxId reads this field
	 * off the UI thread when it runs.
	 */
	private String money="100";
	private IWXAPI api;
	private AppContext appContext;
	View.OnClickListener listener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			// Every tap on ll_wx starts a new request using the current money, so the amount has
			// to be chosen before this option is tapped.
			case R.id.ll_wx:
				iv_wx.setImageDrawable(getResources().getDrawable(R.drawable.paytype_pressed));
				iv_alipay.setImageDrawable(getResources().getDrawable(R.drawable.paytype_normal));
				if(appContext.isNetworkConnected()){		
					new getWxId().execute("http://pay.shop.example/getWxId");
				}else {
					StringUtils.showDialog("无网络", RechageActivity.this);
				}
				break;
			case R.id.ll_alipay:
				iv_wx.setImageDrawable(getResources().getDrawable(R.drawable.paytype_normal));
				iv_alipay.setImageDrawable(getResources().getDrawable(R.drawable.paytype_pressed));
				break;
			case R.id.btn_money100:
				money="100";
				init100();
				break;
			case R.id.btn_money200:
				money="200";
				init200();
				break;
			case R.id.btn_money500:
				money="500";
				init500();
				break;
			case R.id.btn_money1000:
				money="1000";
				init1000();
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rechage);
		appContext=(AppContext) getApplication();
		appContext.addActivity(this);
		// Builds the IWXAPI that getWxId later uses to hand the PayReq to the SDK.
		api=WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		initView();
		
		
		
	}

	private void initView() {
		dialog=new ProgressDialog(this);
		iv_back=(ImageView) findViewById(R.id.iv_back);
		iv_wx=(ImageView) findViewById(R.id.iv_wx);
		iv_alipay=(ImageView) findViewById(R.id.iv_alipay);
		ll_wx=(LinearLayout) findViewById(R.id.ll_wx);
		ll_alipay=(LinearLayout) findViewById(R.id.ll_alipay);
		rb_money100=(RadioButton) findViewById(R.id.btn_money100);
		rb_money200=(RadioButton) findViewById(R.id.btn_money200);
		rb_money500=(RadioButton) findViewById(R.id.btn_money500);
		rb_money1000=(RadioButton) findViewById(R.id.btn_money1000);
		iv_back.setOnClickListener(listener);
		ll_wx.setOnClickListener(listener);
		ll_alipay.setOnClickListener(listener);
		rb_money100.setOnClickListener(listener);
		rb_money200.setOnClickListener(listener);
		rb_money500.setOnClickListener(listener);
		rb_money1000.setOnClickListener(listener);
		
	}
	/**
	 * Each of the four init methods gives one button the selected background and the other three
	 * the normal one; the listener pairs each with the matching money value.
	 */
	private void init100(){
		rb_money100.setBackgroundResource(R.drawable.btn_pay_seled);
		rb_money200.setBackgroundResource(R.drawable.btn_pay_sel);
		rb_money500.setBackgroundResource(R.drawable.btn_pay_sel);
		rb_money1000.setBackgroundResource(R.drawable.btn_pay_sel);
	}
	private void init200(){
		rb_money100.setBackgroundResource(R.drawable.btn_pay_sel);
		rb_money200.setBackgroundResource(R.drawable.btn_pay_seled);
		rb_money500.setBackgroundResource(R.drawable.btn_pay_sel);
		rb_money1000.setBackgroundResource(R.drawable.btn_pay_sel);
	}
	private void init500(){
		rb_money100.setBackgroundResource(R.drawable.btn_pay_sel);
		rb_money200.setBackgroundResource(R.drawable.btn_pay_sel);
		rb_money500.setBackgroundResource(R.drawable.btn_pay_seled);
		rb_money1000.setBackgroundResource(R.drawable.btn_pay_sel);
	}
	private void init1000(){
		rb_money100.setBackgroundResource(R.drawable.btn_pay_sel);
		rb_money200.setBackgroundResource(R.drawable.btn_pay_sel);
		rb_money500.setBackgroundResource(R.drawable.btn_pay_sel);
		rb_money1000.setBackgroundResource(R.drawable.btn_pay_seled);
	}
	/**
	 * Shows the progress dialog in onPreExecute, posts the stored phone, the amount and an oid of
	 * "0", then parses the reply on the UI thread.
	 */
	class getWxId extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("正在提交...");
			dialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			Map<String, String> param=new HashMap<String, String>();
			param.put("phone", SPUtil.instance.getUserphone(RechageActivity.this));
			// The amount is sent in hundredths; for example "200" becomes 200 * 100 = "20000".
			// money only ever holds one of four numeric strings, so parseInt does not throw.
			param.put("money", String.valueOf(Integer.parseInt(money) * 100));
			param.put("oid", "0");
			String result=HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
			
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty body skips parsing, but the progress dialog is still dismissed below.
			if(!result.equals("")){
				try {
					JSONObject json=new JSONObject(result);
					// The PayReq is built only when "status" is 1; a missing field throws
					// JSONException, which is printed, and the dialog is still dismissed because
					// dismiss sits after the try.
					if(json.getInt("status")==1){
						PayReq req = new PayReq();
						req.appId			= json.getString("appid");
						req.partnerId		= json.getString("partnerid");
						req.prepayId		= json.getString("prepayid");
						req.nonceStr		= json.getString("noncestr");
						req.timeStamp		= json.getString("timestamp");
						req.packageValue	= json.getString("package");
						req.sign			= json.getString("sign");
						req.extData			= "app data"; // optional
						// sendReq's return value is only printed; nothing in this activity reacts
						// to it.
						boolean iftrue=api.sendReq(req);
						System.out.println("返回值===="+"iftrueiftrue"+iftrue);
					}
					System.out.println("返回值===="+json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			dialog.dismiss();
		}
		
	}
}
