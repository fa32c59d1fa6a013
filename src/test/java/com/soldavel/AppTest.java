package com.soldavel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import backend.Backend;
import com.soldavel.common.HttpUtils;
import com.soldavel.common.SPUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shared base: the backend stand-in, AsyncTasks that the tests wait on, and the app's own calls. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * A single thread runs the app's AsyncTasks one at a time in order. It is also what lets
	 * hold() block every later task.
	 */
	private final ThreadPoolExecutor tasks = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>()) {
		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			if (t != null) {
				crash = t;
			}
		}
	};
	/**
	 * Written on the pool thread and read by settle() on the test thread.
	 */
	private volatile Throwable crash;
	protected Application app;

	@Before
	public void startBackend() {
		Backend.start();
		Backend.reset();
		// Sends every app AsyncTask to this pool, where settle() can see whether work is pending.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		app = RuntimeEnvironment.getApplication();
	}

	/** Runs AsyncTasks and the main looper until both are idle; a doInBackground that threw fails the test, as it ends the app. */
	protected void settle() {
		// Needs three quiet checks in a row, 5 ms apart. An onPostExecute can start a new task,
		// and a single quiet glance may fall between the two.
		for (int quiet = 0; quiet < 3;) {
			if (crash != null) {
				throw new AssertionError("doInBackground threw", crash);
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
				quiet++;
			} else {
				quiet = 0;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Holds the AsyncTasks started from now on until the latch counts down. */
	protected CountDownLatch hold() {
		final CountDownLatch latch = new CountDownLatch(1);
		// Takes the only pool thread until the latch counts down. settle() cannot return
		// meanwhile, so callers must use performClick, not click, until then.
		tasks.execute(new Runnable() {
			@Override
			public void run() {
				try {
					latch.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});
		return latch;
	}

	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	protected <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(app, cls));
	}

	protected void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	protected void click(View view) {
		view.performClick();
		settle();
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Row i of a list, made by the list's own adapter. */
	protected View row(AdapterView<?> list, int i) {
		// A null convertView builds a fresh row on every call.
		return list.getAdapter().getView(i, null, list);
	}

	protected View row(Activity activity, int list, int i) {
		return row((AdapterView<?>) activity.findViewById(list), i);
	}

	/** The message of the newest dialog shown, or null. */
	protected String dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives the newest dialog ever shown, even a dismissed one, so an earlier message can
		// still be read.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	protected Intent nextScreen() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** The next screen started is that one: its intent. */
	protected Intent opened(Class<?> screen) {
		Intent intent = nextScreen();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	protected void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** A call of the app's backend through the app's own HttpUtils. */
	protected JSONObject call(String path, String... keysAndValues) throws Exception {
		Map<String, String> param = new HashMap<String, String>();
		// Arguments come in key/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			param.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		// Runs on the test thread directly, not through the task pool, and ignores the offline()
		// state.
		return new JSONObject(HttpUtils.submitPostData(param, "utf-8", "http://api.example/" + path));
	}

	/** Logs a phone in by SMS code and stores its uid, as LoginActivity does. */
	protected String login(String phone) throws Exception {
		call("c_login/getMsg", "uphone", phone);
		String uid = call("c_login/login", "uphone", phone, "code", Backend.smsCode(phone), "id3", "1")
				.getJSONObject("obj").getJSONObject("user").getString("id");
		SPUtil.instance.setUid(app, uid);
		return uid;
	}

	/** A booked order of one product pid, awaiting payment, at the user's new address with that service time. */
	protected String order(String uid, String phone, int pid, String uytime) throws Exception {
		call("c_addr/addAddr", "uid", uid, "oid", "", "uname", "张三", "uphone", phone, "address", "幸福路1号");
		String oid = call("c_order/settle", "json", "{\"uid\":\"" + uid + "\",\"list\":[{\"pid\":" + pid + ",\"count\":1,\"cid\":0}]}")
				.getJSONObject("obj").getString("oid");
		call("c_order/confirmAppoint", "oid", oid, "isequ", "0", "byuname", "张三", "byphone", phone, "uytime", uytime);
		return oid;
	}

	/** A WeChat payment of fen for the order oid ("0": a recharge of phone's wallet) that the payment server marks paid. */
	protected void paid(String phone, String fen, String oid) throws Exception {
		// The amount is in fen, e.g. "50000" is 500.00.
		call("getWxId", "phone", phone, "money", fen, "oid", oid);
		Backend.markPaid(Backend.lastPrepayId());
	}
}
