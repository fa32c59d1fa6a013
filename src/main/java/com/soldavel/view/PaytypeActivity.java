/*
 * Lets the user pick a payment method for an amount passed in the starting intent. Tapping the
 * wallet or WeChat row highlights that row and, when online, runs an AsyncTask: checkPwd asks the
 * server whether the user already has a payment password and forwards to ServicepwdActivity
 * (status 0) or PaypwdActivity, while getWxId posts the amount in cents and passes the returned
 * signed fields to the WeChat SDK as a PayReq. The Alipay row only changes the highlight. Both
 * tasks share one ProgressDialog, shown in onPreExecute and dismissed in onPostExecute.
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
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择支付方式
 */
public class PaytypeActivity extends Activity {
	private TextView tv_money;// 消费金额
	private LinearLayout ll_wallet, ll_wx, ll_alipay;// 钱包、微信、支付宝
	private ImageView iv_wallet, iv_wx, iv_alipay, iv_back;// 返回按钮
	/**
	 * Taken from the intent extras in onCreate; money must be a decimal string because getWxId
	 * parses it with Double.parseDouble, which throws on null or non-numeric text.
	 */
	private String money, oid;
	private AppContext appContext;
	private ProgressDialog dialog;
	/**
	 * Created once in onCreate and used in getWxId.onPostExecute to hand the PayReq to the WeChat
	 * app.
	 */
	private IWXAPI api;// 微信API
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		appContext = (AppContext) getApplication();
		appContext.addActivity(this);

		// The third argument false tells the SDK not to check the app signature.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);

		Intent intent = getIntent();
		money = intent.getStringExtra("money");
		oid = intent.getStringExtra("oid");
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		dialog = new ProgressDialog(this);
		tv_money = (TextView) findViewById(R.id.tv_money);
		ll_wallet = (LinearLayout) findViewById(R.id.ll_wallet);
		ll_wx = (LinearLayout) findViewById(R.id.ll_wx);
		ll_alipay = (LinearLayout) findViewById(R.id.ll_alipay);
		iv_wallet = (ImageView) findViewById(R.id.iv_wallet);
		iv_wx = (ImageView) findViewById(R.id.iv_wx);
		iv_alipay = (ImageView) findViewById(R.id.iv_alipay);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		ll_wallet.setOnClickListener(listener);
		ll_wx.setOnClickListener(listener);
		ll_alipay.setOnClickListener(listener);
		iv_back.setOnClickListener(listener);
		// The amount is shown exactly as received in the intent, without formatting.
		tv_money.setText(money);
	}

	/**
	 * 按钮监听
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.ll_wallet:
				// The highlight is switched before the network check, so the row looks selected
				// even when no request is sent.
				setWallet();
				if (appContext.isNetworkConnected()) {
					new checkPwd().execute("http://api.example/c_moneypay/getUserpwd");
				} else {
					StringUtils.showDialog("无网络", PaytypeActivity.this);
				}
				break;
			case R.id.ll_wx:
				setWx();
				if (appContext.isNetworkConnected()) {
					new getWxId().execute("http://pay.example/getWxId");
				} else {
					StringUtils.showDialog("无网络", PaytypeActivity.this);
				}
				break;
			case R.id.ll_alipay:
				setalipay();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 钱包支付
	 */
	private void setWallet() {
		iv_wallet.setImageDrawable(getResources().getDrawable(R.drawable.paytype_pressed));
		iv_wx.setImageDrawable(getResources().getDrawable(R.drawable.paytype_normal));
		iv_alipay.setImageDrawable(getResources().getDrawable(R.drawable.paytype_normal));
	}

	/**
	 * 微信支付
	 */
	private void setWx() {
		iv_wallet.setImageDrawable(getResources().getDrawable(R.drawable.paytype_normal));
		iv_wx.setImageDrawable(getResources().getDrawable(R.drawable.paytype_pressed));
		iv_alipay.setImageDrawable(getResources().getDrawable(R.drawable.paytype_normal));
	}

	/**
	 * 支付宝支付
	 */
	private void setalipay() {
		iv_wallet.setImageDrawable(getResources().getDrawable(R.drawable.paytype_normal));
		iv_wx.setImageDrawable(getResources().getDrawable(R.drawable.paytype_normal));
		iv_alipay.setImageDrawable(getResources().getDrawable(R.drawable.paytype_pressed));
	}

	/**
	 * 是否设置过支付密码
	 */
	class checkPwd extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("正在提交...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			Map<String, String> param = new HashMap<String, String>();
			// Only the user id is sent; the server decides from it whether a payment password
			// exists.
			param.put("uid", SPUtil.instance.getUid(PaytypeActivity.this));
			String result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null || result.equals("err") || result.equals("")) {
				StringUtils.showDialog("连接服务器失败", PaytypeActivity.this);
			} else {
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					int status = object.getInt("status");// 获取错误码
					if (value) {// 执行成功
						// Under success, status 0 means no password has been set yet, so the user
						// goes to ServicepwdActivity to create one.
						if (status == 0) {
							Intent intent = new Intent(PaytypeActivity.this, ServicepwdActivity.class);
							startActivity(intent);
						} else {// 设置过支付密码
							Intent intent = new Intent(PaytypeActivity.this, PaypwdActivity.class);
							startActivity(intent);
						}
						// Finished in both branches, so pressing back on the next screen does not
						// return to this method picker.
						finish();
					} else {
						StringUtils.showDialog("" + errMsg, PaytypeActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", PaytypeActivity.this);
				}
			}
			dialog.dismiss();
		}

	}

	/**
	 * 获取微信支付prepayid
	 */
	class getWxId extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("正在提交...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			// Converts yuan to cents: "12.34" parses to 12.34, times 100 gives about
			// 1233.9999999999998, Math.round makes it 1234, and "1234" is sent; the rounding
			// absorbs that floating-point error.
			double m = Double.parseDouble(money) * 100;
			Map<String, String> param = new HashMap<String, String>();
			param.put("phone", SPUtil.instance.getUserphone(PaytypeActivity.this));
			param.put("money", String.valueOf((int) Math.round(m)));
			// The order id comes from SPUtil, not from the oid intent extra.
			param.put("oid", SPUtil.instance.getDisplayOid(PaytypeActivity.this));
			String result = HttpUtils.submitPostData(param, "utf-8", params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A non-empty body is parsed as JSON; an empty one skips straight to dismissing the
			// dialog.
			if (!result.equals("")) {
				try {
					JSONObject json = new JSONObject(result);
					// Status 1 carries the prepay data; each PayReq field is copied from the
					// response key of the same meaning, and any absent key throws JSONException
					// and shows the parse-error dialog.
					if (json.getInt("status") == 1) {
						PayReq req = new PayReq();
						req.appId = json.getString("appid");
						req.partnerId = json.getString("partnerid");
						req.prepayId = json.getString("prepayid");
						req.nonceStr = json.getString("noncestr");
						req.timeStamp = json.getString("timestamp");
						req.packageValue = json.getString("package");
						req.sign = json.getString("sign");
						req.extData = "app data";
						// sendReq reports whether the request could be passed to the WeChat app;
						// here the value is only printed.
						boolean iftrue = api.sendReq(req);
						System.out.println("返回值====iftrueiftrue" + iftrue);
					}
					System.out.println("返回值====" + json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", PaytypeActivity.this);
				}
			}
			// Runs after both the parse-error path and the normal path, closing the shared
			// progress dialog.
			dialog.dismiss();
		}

	}

}
