/*
 * Lets the user pick a service date and time on five NumberPickers, starting from the time stored
 * in SPUtil. On save it formats the picks as "yyyy-MM-dd HH:mm" and, when online, posts that
 * string with the order id from the intent. Only after the server reports success is the same
 * string written back to SPUtil and the screen closed. The year range is this year and the next.
 * dayListener keeps the day picker's maximum in step with the chosen year and month.
 */
package com.soldavel.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.soldavel.R;
import com.soldavel.api.AppContext;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.SPUtil;
import com.soldavel.common.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置服务时间
 */
public class SettimeActivity extends Activity {
	private ImageView iv_back;
	private TextView tv_save;
	private NumberPicker year, month, day, hour, minute;
	private AppContext appContext;
	private ProgressDialog dialog;
	/**
	 * time is set by the save click before the task starts; doInBackground posts it and
	 * onPostExecute stores it.
	 */
	private String oid, time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settime);
		appContext = (AppContext) getApplication();
		appContext.addActivity(this);
		oid = getIntent().getStringExtra("oid");
		initView();
	}

	private void initView() {
		dialog = new ProgressDialog(this);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_save = (TextView) findViewById(R.id.tv_save);
		year = (NumberPicker) findViewById(R.id.year);
		month = (NumberPicker) findViewById(R.id.month);
		day = (NumberPicker) findViewById(R.id.day);
		hour = (NumberPicker) findViewById(R.id.hour);
		minute = (NumberPicker) findViewById(R.id.minute);
		// thisYear is taken from the current clock before the stored time overwrites c, so the
		// year range always follows today.
		Calendar c = Calendar.getInstance();
		int thisYear = c.get(Calendar.YEAR);
		try {
			// When the stored string fails to parse, the ParseException is caught and c keeps the
			// current time as the starting values.
			c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(SPUtil.instance.getServiceTime(this)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		initPicker(year, thisYear, thisYear + 1, c.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so 1 is added for a 1 to 12 picker; dayListener subtracts
		// it again.
		initPicker(month, 1, 12, c.get(Calendar.MONTH) + 1);
		// The day's upper bound comes from the starting month: a starting time in a 30-day month
		// caps the day picker at 30 until year or month changes.
		initPicker(day, 1, c.getActualMaximum(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_MONTH));
		initPicker(hour, 0, 23, c.get(Calendar.HOUR_OF_DAY));
		initPicker(minute, 0, 59, c.get(Calendar.MINUTE));
		// The listeners are attached after the initial values are set, and only year and month
		// changes recompute the day range.
		year.setOnValueChangedListener(dayListener);
		month.setOnValueChangedListener(dayListener);
		iv_back.setOnClickListener(listener);
		tv_save.setOnClickListener(listener);
	}

	/**
	 * 所选年月的天数作为日的最大值
	 */
	NumberPicker.OnValueChangeListener dayListener = new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Uses day 1 so that setting the date cannot roll into the next month. For example,
			// picking month 2 sets Calendar month 1, giving 28 or 29 days depending on the year.
			// NumberPicker lowers the current day if it exceeds the new maximum.
			Calendar c = Calendar.getInstance();
			c.set(year.getValue(), month.getValue() - 1, 1);
			day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
	};

	/**
	 * The range is set before the value so the value is checked against the new bounds, not the
	 * picker's previous ones.
	 */
	private void initPicker(NumberPicker picker, int min, int max, int value) {
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
	}

	OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.tv_save:
				// Pads every part but the year to two digits: year Y, month 3, day 5, hour 9,
				// minute 7 gives "Y-03-05 09:07".
				time = String.format("%d-%02d-%02d %02d:%02d", year.getValue(), month.getValue(),
						day.getValue(), hour.getValue(), minute.getValue());
				if (appContext.isNetworkConnected()) {
					new saveData().execute("http://api.example/c_order/setTime");
				} else {
					StringUtils.showDialog("无网络", SettimeActivity.this);
				}
				break;
			default:
				break;
			}
		}
	};

	class saveData extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("保存中...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("oid", oid);
			param.put("uytime", time);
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
						// The time is stored only after the server accepts it, so the next visit
						// starts from the last saved time.
						SPUtil.instance.setServiceTime(SettimeActivity.this, time);
						finish();
					} else {
						StringUtils.showDialog("" + errMsg, SettimeActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					StringUtils.showDialog("数据解析错误", SettimeActivity.this);
				}
			} else {
				StringUtils.showDialog("连接服务器失败", SettimeActivity.this);
			}
			// Runs after every branch, because parse errors are caught above.
			dialog.dismiss();
		}
	}
}
