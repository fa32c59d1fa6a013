/*
 * Shows the user's cached profile (name, sex and avatar) and lets the user replace the avatar with
 * a camera shot or a gallery image. Tapping the head opens a popup. The chosen image goes through
 * onActivityResult to a square crop. The cropped bitmap is then saved locally and uploaded by
 * saveData. A successful upload redraws the avatar and starts getData, which re-reads the profile
 * into SPUtil, redraws it with initData and broadcasts an update. The popup window, progress
 * dialog and bitmap loader are fields shared by these steps.
 */
package com.soldavel.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.FileHttpUtils;
import com.soldavel.common.FileUtils;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.ImageUtils;
import com.soldavel.common.LoadBitmap;
import com.soldavel.common.SPUtil;
import com.soldavel.common.StaticVariable;
import com.soldavel.common.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonsetActivity extends Activity {

	private ImageView iv_back, iv_head;
	private TextView tv_name, tv_sex;
	private LinearLayout ll_name, ll_sex, ll_setpwd, ll_add;
	private PopupWindow window;
	/**
	 * The three request codes tell apart the gallery, camera and crop returns in onActivityResult,
	 * so their values must stay distinct.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	/**
	 * photo() tells the camera to write to this name in external storage, and onActivityResult
	 * reads the same path back, so both must use this constant.
	 */
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";
	private AppContext appContext;
	
	private ProgressDialog dialog;
	/**
	 * Created with unlogin_user as its default image; saveData clears it before showing a newly
	 * uploaded avatar.
	 */
	private LoadBitmap manager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_set);
		appContext = (AppContext) getApplication();
		appContext.addActivity(this);
		// The loader and views must exist before initData, which writes into iv_head, tv_name and
		// tv_sex.
		manager = new LoadBitmap(R.drawable.unlogin_user);
		initView();
		initData();
	}

	private void initView() {

		dialog = new ProgressDialog(this);
		
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_head = (ImageView) findViewById(R.id.iv_head);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_sex = (TextView) findViewById(R.id.tv_sex);

		ll_name = (LinearLayout) findViewById(R.id.ll_name);
		ll_sex = (LinearLayout) findViewById(R.id.ll_sex);
		ll_setpwd = (LinearLayout) findViewById(R.id.ll_setpwd);
		ll_add = (LinearLayout) findViewById(R.id.ll_add);

		iv_back.setOnClickListener(listener);
		iv_head.setOnClickListener(listener);
		ll_name.setOnClickListener(listener);
		ll_sex.setOnClickListener(listener);
		ll_setpwd.setOnClickListener(listener);
		ll_add.setOnClickListener(listener);

	}

	private void initData() {
		// Reads the cached values; a value that StringUtils.ifNull flags as missing clears its
		// text, which matters when getData calls this again and old text would otherwise stay.
		String sex = SPUtil.instance.getUsersex(this);
		String name = SPUtil.instance.getUserCname(this);
		String head = SPUtil.instance.getUserhead(this);
		if (!StringUtils.ifNull(sex)) {
			tv_sex.setText(sex);
		}else {
			tv_sex.setText("");
		}
		if (!StringUtils.ifNull(name)) {
			tv_name.setText(name);
		}else {
			tv_name.setText("");
		}
		// With no cached head URL, iv_head keeps whatever image the layout gives it.
		if (!StringUtils.ifNull(head)) {
			manager.loadBitmap(head, iv_head);
		}
	}
	
	/**
	 * 拍照
	 */
	private void photo() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT is set only when FileUtils.checkSaveLocationExists() passes;
		// onActivityResult runs the same check before reading the file.
		if (FileUtils.checkSaveLocationExists()) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME)));
		}
		startActivityForResult(intent, CAMERA_REQUEST_CODE);
		// Relies on window existing, which holds because photo() is only reached from a popup
		// button after ShowPopupWindow has built it.
		window.dismiss();
	}

	/**
	 * 弹出的提示头像的窗体
	 */
	private void ShowPopupWindow() {
		// A new view is inflated on each call, but the window is built only once, so its content
		// stays the view from the first call.
		View wPop = LayoutInflater.from(this).inflate(
				R.layout.popmenu, null);
		Button bt_camera = (Button) wPop.findViewById(R.id.bt_camera);
		Button bt_exit = (Button) wPop.findViewById(R.id.bt_exitp);
		Button bt_select = (Button) wPop.findViewById(R.id.bt_select);
		bt_camera.setOnClickListener(listener);
		bt_exit.setOnClickListener(listener);
		bt_select.setOnClickListener(listener);
		if (window == null) {
			window = new PopupWindow(this);
			window.setBackgroundDrawable(new BitmapDrawable());
			window.setFocusable(true);
			window.setTouchable(true);
			window.setOutsideTouchable(false);
			window.setContentView(wPop);
			window.setWidth(LayoutParams.MATCH_PARENT);
			window.setHeight(LayoutParams.WRAP_CONTENT);
			window.setAnimationStyle(R.style.popuStyle);
		}
		// iv_head serves only as the anchor for the window token; the gravity places the popup at
		// the bottom centre of the screen.
		window.showAtLocation((View) PersonsetActivity.this
				.findViewById(R.id.iv_head), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		window.update();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 结果码不等于取消时候
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				// The gallery picker returns the chosen image's URI in the result intent.
				startPhotoZoom(data.getData());
				break;
			case CAMERA_REQUEST_CODE:
				// The camera wrote to the fixed file, so its result intent is not read and the
				// path is rebuilt here.
				if (FileUtils.checkSaveLocationExists()) {
					File tempFile = new File(Environment
							.getExternalStorageDirectory()
							+ "/" + IMAGE_FILE_NAME);
					startPhotoZoom(Uri.fromFile(tempFile));
				} else {
					Toast.makeText(this, "未找到存储卡，无法存储照片！",
							Toast.LENGTH_LONG).show();
				}
				break;
			case RESULT_REQUEST_CODE:
				// The crop step asked for return-data, so the bitmap arrives in the extras; a null
				// intent is ignored.
				if (data != null) {
					getImageToView(data);
				}
				break;
			}
		}
	}

	/**
	 * 保存裁剪之后的图片数据
	 * 
	 * @param data
	 */
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			// The cropped bitmap is under the "data" extra. saveData uploads
			// StaticVariable.FOLDERPATH plus "currenthead.jpg", so the name passed to loadHead
			// must match it.
			Bitmap photo = (Bitmap) extras.get("data");
			ImageUtils.loadHead(photo, "currenthead.jpg");
			//后台上传图片
			if (appContext.isNetworkConnected()) {
                new saveData().execute("http://api.example/c_userinfo/editImgicon");
            } else {
                Toast.makeText(this, "无网络，请稍后执行", Toast.LENGTH_SHORT).show();
            }
		}
	}

	/**
	 * 图片裁切
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a 1:1 crop scaled to 320 by 320. Its result comes back under
		// RESULT_REQUEST_CODE and goes to getImageToView.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}
	
	/**
	 * One listener serves both the activity's rows and the popup's buttons and dispatches on the
	 * clicked view's id.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				PersonsetActivity.this.finish();
				break;
			case R.id.iv_head:
				ShowPopupWindow();
				break;
			case R.id.ll_name:
				// Each edit row opens its screen and finishes this one, so the next visit runs
				// onCreate and reads SPUtil again.
				Intent name = new Intent(PersonsetActivity.this,EditnameActivity.class);
				PersonsetActivity.this.startActivity(name);
				PersonsetActivity.this.finish();
				break;
			case R.id.ll_sex:
				Intent sex = new Intent(PersonsetActivity.this,EditsexActivity.class);
				PersonsetActivity.this.startActivity(sex);
				PersonsetActivity.this.finish();
				break;
			case R.id.ll_setpwd:
				Intent pwd = new Intent(PersonsetActivity.this,EditpwdActivity.class);
				PersonsetActivity.this.startActivity(pwd);
				PersonsetActivity.this.finish();
				break;
			case R.id.ll_add:
				Intent service = new Intent(PersonsetActivity.this,ServiceAddActivity.class);
				PersonsetActivity.this.startActivity(service);
				PersonsetActivity.this.finish();
				break;
			case R.id.bt_camera:
				photo();
				break;
			case R.id.bt_select:
				// Opens a picker for any image type; its result comes back under
				// IMAGE_REQUEST_CODE.
				Intent intent = new Intent();
				// 开启Pictures画面Type设定为image
				intent.setType("image/*");
				// 使用Intent.ACTION_GET_CONTENT这个Action
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// 取得相片后返回本画面
				startActivityForResult(intent, IMAGE_REQUEST_CODE);
				window.dismiss();
				break;
			case R.id.bt_exitp:
				window.dismiss();
				break;
			}
		}
	};

	
	/**
	 * 获取数据
	 */
	class getData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String...arg0) {
			// Posts the stored uid to the URL given as the first argument and returns the raw
			// response text.
			Map<String,String>param = new HashMap<String,String>();
			param.put("uid", SPUtil.instance.getUid(PersonsetActivity.this));
			String result = HttpUtils.submitPostData(param, "utf-8", arg0[0]);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null, "err" or empty response is treated as a failed connection.
			if (result==null || result.equals("err") || result.equals("")) {
				StringUtils.showDialog("连接服务器失败", PersonsetActivity.this);
			} else {
				try {
					JSONObject object = new JSONObject(result);
					// The response must hold success and msg, and on success an obj with all six
					// fields; any missing key throws JSONException and shows the parse-error
					// dialog.
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					if (value) {
						JSONObject jb = object.getJSONObject("obj");
						String cname = jb.getString("cname");
						String name = jb.getString("uname");
						String money = jb.getString("cash");
						String icon = jb.getString("imgicon");
						String phone = jb.getString("mobilenum");
						String sex = jb.getString("sexName");
						
						SPUtil.instance.setUsersex(PersonsetActivity.this, sex);
						SPUtil.instance.setUsername(PersonsetActivity.this, name);
						SPUtil.instance.setUserCname(PersonsetActivity.this, cname);
						SPUtil.instance.setUsermoney(PersonsetActivity.this, money);
						SPUtil.instance.setUserhead(PersonsetActivity.this, icon);
						SPUtil.instance.setUserphone(PersonsetActivity.this, phone);
						
						// Once the new values are cached, initData redraws the screen from SPUtil
						// and the broadcast lets other screens refresh.
						initData();
						//发送一个界面更新的广播
						Intent intent = new Intent("com.soldavel.updatemy");
						PersonsetActivity.this.sendBroadcast(intent);
					} else {
						StringUtils.showDialog("" + errMsg, PersonsetActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", PersonsetActivity.this);
				}
			}
		}
	}
	
	/**
	 * 保存数据,将图片上传到服务器
	 */
	class saveData extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog shown here is dismissed at the end of onPostExecute on every path.
			dialog.setMessage("保存中...");
			dialog.show();
		}
		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			try {
					Map<String, String> param = new HashMap<String, String>();
					param.put("uid", SPUtil.instance.getUid(PersonsetActivity.this));
					// The uid goes as a form field and the saved head file goes under the "file"
					// part of the multipart post.
					Map<String, File> fileParam = new HashMap<String,File>();
					File temp = new File(StaticVariable.FOLDERPATH+ "currenthead.jpg");
					fileParam.put("file",temp);
					result = FileHttpUtils.post(arg0[0], param, fileParam);
			} catch (IOException e) {
				e.printStackTrace();
				// An IOException becomes an empty result, which onPostExecute reports as a
				// connection failure.
				result ="";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result==null || result.equals("err") || result.equals("")) {
				StringUtils.showDialog("连接服务器失败", PersonsetActivity.this);
			} else {
				try {
					JSONObject object = new JSONObject(result);
					boolean value = object.getBoolean("success");
					String errMsg = object.getString("msg");
					if (value) {
						//路径对于当前的手机中的imageview图片进行更新
						manager.clear();
						String path = StaticVariable.FOLDERPATH + "currenthead.jpg";
						Bitmap bm = BitmapFactory.decodeFile(path);
						bm = ImageUtils.toRoundCorner(bm, 100);
						iv_head.setImageBitmap(bm);
						//重新获取用户信息
						if (appContext.isNetworkConnected()) {
			                new getData().execute("http://api.example/c_myinfo/getMyinfo");
			            } else {
			                Toast.makeText(PersonsetActivity.this, "无网络，请稍后执行", Toast.LENGTH_SHORT).show();
			            }
					} else {
						StringUtils.showDialog("" + errMsg,PersonsetActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", PersonsetActivity.this);
				}
			}
			// Runs after every branch, including the failure and parse-error dialogs, so the
			// progress dialog never stays open.
			dialog.dismiss();
		}
	}
}
