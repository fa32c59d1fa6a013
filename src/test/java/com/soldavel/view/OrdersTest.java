/*
 * Robolectric tests of the order screens (bills, my orders, order detail, evaluation, and the
 * about screen's update flow), run against backend state built with the inherited helpers. Each
 * test first creates orders with the private order helper, which advances an order through backend
 * payment, confirmation and remark calls until it reaches the wanted status. The test then
 * launches a screen and checks its views, its dialogs and the intents it starts. The uid field
 * caches the login, so every order made in one test belongs to the same user.
 */
package com.soldavel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.soldavel.AppTest;
import com.soldavel.R;
import com.soldavel.api.URLS;
import com.soldavel.common.SPUtil;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OrdersTest extends AppTest {
	private static final String PHONE = "13800000011";
	/**
	 * Set by the first order call; JUnit makes a new instance for each test method, so each test
	 * logs in again.
	 */
	private String uid;

	/** An order of one product pid at status: 1 awaits payment, 2 in service, 3 awaits confirmation, 4 awaits evaluation, 5 finished. */
	private String order(int pid, int status) throws Exception {
		if (uid == null) {
			uid = login(PHONE);
		}
		// Only status 2 gets a future service time; orderDetailShowsOrder reads that "2099-01-01
		// 10:00" back from tv_time.
		String oid = order(uid, PHONE, pid, status == 2 ? "2099-01-01 10:00" : "2020-01-01 10:00");
		// The steps add up: status 4 runs both paid and waitconfirm, and 5 also saves a remark.
		// Statuses 2 and 3 both stop after payment and differ only in the service time.
		if (status > 1) {
			paid(PHONE, "100", oid);
		}
		if (status > 3) {
			call("c_myorder/waitconfirm", "oid", oid);
		}
		if (status > 4) {
			call("c_remark/saveReamrk", "uid", uid, "oid", oid, "rtext", "好");
		}
		return oid;
	}

	/**
	 * Assumes the view with that id is a ListView that already has an adapter.
	 */
	private int count(Activity a, int list) {
		return ((ListView) a.findViewById(list)).getAdapter().getCount();
	}

	/**
	 * The drawable resource the row's type image was built from, read through Robolectric's
	 * drawable shadow.
	 */
	private int icon(View v) {
		return shadowOf(((ImageView) v.findViewById(R.id.iv_type)).getDrawable()).getCreatedFromResId();
	}

	/** Bills: a paid order is spent ("-", fray icon), a recharge is income ("+", income icon), newest first. */
	@Test
	public void billsListSpendingAndIncome() throws Exception {
		// A recharge is paid with oid "0"; the assertions expect "5000" to show as "+50.00".
		order(1, 2);
		paid(PHONE, "5000", "0");
		BilllistActivity bills = launch(BilllistActivity.class);
		assertEquals(2, count(bills, R.id.lv_list));
		// The recharge was made last, so it comes first.
		View in = row(bills, R.id.lv_list, 0), out = row(bills, R.id.lv_list, 1);
		assertEquals("来自微信充值", text(in, R.id.tv_name));
		assertEquals("+50.00", text(in, R.id.tv_money));
		assertEquals(R.drawable.income, icon(in));
		assertEquals("来自空调清洗", text(out, R.id.tv_name));
		assertEquals("-88.00", text(out, R.id.tv_money));
		assertEquals(R.drawable.fray, icon(out));
		// The time is checked only for its format, because it comes from when the test runs.
		assertTrue(text(out, R.id.tv_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
	}

	/** My orders: each status's row and button (pay, confirm, evaluate), and the finished tab's detail. */
	@Test
	public void myOrdersActByStatus() throws Exception {
		// Four orders are open and one is finished. The checks below expect the newest at row 0:
		// toConfirm, toRate, unpaid, then the in-service order at row 3.
		String done = order(3, 5);
		order(2, 2);
		String unpaid = order(4, 1), toRate = order(3, 4), toConfirm = order(2, 3);
		MyrecoderActivity my = launch(MyrecoderActivity.class);
		assertEquals(4, count(my, R.id.lv_recoder_ing));
		View r = row(my, R.id.lv_recoder_ing, 2);
		assertEquals("洗衣机清洗", text(r, R.id.tv_name));
		assertEquals("99.5", text(r, R.id.tv_money));
		assertEquals("待付款", text(r, R.id.tv_status));
		// On an unpaid row the action button opens payment with the oid and amount, and also
		// stores the amount as the display money.
		click(r.findViewById(R.id.btn_eva));
		Intent pay = opened(PaytypeActivity.class);
		assertEquals(unpaid, pay.getStringExtra("oid"));
		assertEquals("99.5", pay.getStringExtra("money"));
		assertEquals("99.5", SPUtil.instance.getDisplayMoney(app));
		ListView ing = (ListView) my.findViewById(R.id.lv_recoder_ing);
		// Row 3 is built from the unpaid row's recycled view, so the check also shows that the
		// in-service row drops the click listener the unpaid row had set.
		r = ing.getAdapter().getView(3, r, ing);
		assertEquals("进行中", text(r, R.id.tv_status));
		assertEquals("进行中", text(r, R.id.btn_eva));
		assertFalse(r.findViewById(R.id.btn_eva).hasOnClickListeners());
		r = row(my, R.id.lv_recoder_ing, 1);
		assertEquals("待评价", text(r, R.id.tv_status));
		click(r.findViewById(R.id.btn_eva));
		assertEquals(toRate, opened(EvaluateContentActivity.class).getStringExtra("oid"));
		r = row(my, R.id.lv_recoder_ing, 0);
		assertEquals("待确认", text(r, R.id.tv_status));
		// Confirming moves the order to awaiting evaluation, and it stays at row 0.
		click(r.findViewById(R.id.btn_eva));
		assertEquals("待评价", text(row(my, R.id.lv_recoder_ing, 0), R.id.tv_status));
		// Switches to the finished tab, which holds only the status 5 order.
		click(my, R.id.ll_end_recoder);
		assertEquals(1, count(my, R.id.lv_recoder_end));
		r = row(my, R.id.lv_recoder_end, 0);
		assertEquals("家庭保洁", text(r, R.id.tv_name));
		click(r.findViewById(R.id.btn_detail));
		assertEquals(done, opened(OrderdetailActivity.class).getStringExtra("oid"));
	}

	/** Order detail: contact, amount, address, time, status, servicer and the item rows. */
	@Test
	public void orderDetailShowsOrder() throws Exception {
		String oid = order(1, 2);
		OrderdetailActivity d = launch(OrderdetailActivity.class, new Intent(app, OrderdetailActivity.class).putExtra("oid", oid));
		assertEquals("张三", text(d, R.id.tv_name));
		assertEquals(PHONE, text(d, R.id.tv_phone));
		assertEquals("88.00", text(d, R.id.tv_money));
		assertEquals("幸福路1号", text(d, R.id.tv_add));
		assertEquals("2099-01-01 10:00", text(d, R.id.tv_time));
		assertEquals("进行中", text(d, R.id.tv_status));
		assertEquals("李师傅", text(d, R.id.tv_servicer));
		assertEquals(1, count(d, R.id.lv_services));
		View r = row(d, R.id.lv_services, 0);
		assertEquals("空调清洗", text(r, R.id.tv_name));
		assertEquals("￥88.00x1", text(r, R.id.tv_count));
		assertEquals("88.00", text(r, R.id.tv_price));
	}

	/** Evaluate: empty text refused; saved text finishes the order. */
	@Test
	public void evaluateRefusesEmptyThenFinishesOrder() throws Exception {
		String oid = order(1, 4);
		EvaluateContentActivity e = launch(EvaluateContentActivity.class, new Intent(app, EvaluateContentActivity.class).putExtra("oid", oid));
		// Saving empty text shows the refusal and keeps the screen open.
		click(e, R.id.tv_save);
		assertEquals("评价内容不能为空", dialog());
		assertFalse(e.isFinishing());
		type(e, R.id.et_content, "师傅很专业");
		click(e, R.id.tv_save);
		assertTrue(e.isFinishing());
		// Asks the backend for the finished orders; the first one listed must be this order.
		assertEquals(oid, call("c_myorder/finishorder", "uid", uid, "page", "1", "rows", "10").getJSONObject("obj").getJSONArray("list")
				.getJSONObject(0).getString("id"));
	}

	/** About: version check on open; not newer: notice; newer: dialog, download, install intent. */
	@Test
	public void aboutChecksVersionAndUpdates() throws Exception {
		// Resets the statics, so the values asserted next can only have come from the screen's own
		// check on open.
		URLS.appVersion = 0;
		URLS.downUrl = null;
		AboutActivity about = launch(AboutActivity.class);
		assertEquals("乐居服务1.0", text(about, R.id.tv_name));
		assertEquals(2, URLS.appVersion);
		assertEquals("http://api.homecare.example/download/soldavel.apk", URLS.downUrl);
		// With version 1 the check reports the app as latest; with 2 it offers the update.
		URLS.appVersion = 1;
		click(about, R.id.ll_update);
		assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
		URLS.appVersion = 2;
		click(about, R.id.ll_update);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件版本更新", shadowOf(d).getTitle().toString());
		assertEquals("以后再说", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("立即更新", ok.getText().toString());
		click(ok);
		Intent install = null;
		// Settles pending work and looks for a started screen, up to 500 times. If nothing starts,
		// install stays null and the test fails at getAction.
		for (int i = 0; i < 500 && install == null; i++) {
			settle();
			install = nextScreen();
		}
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("soldavel.apk", apk.getName());
		assertTrue(apk.length() > 0);
	}

	/** Order actions refused by the backend show its message: confirming an order already confirmed, evaluating one already evaluated, an unknown order's detail. */
	@Test
	public void staleOrderActionsShowRefusal() throws Exception {
		String oid = order(1, 3);
		MyrecoderActivity my = launch(MyrecoderActivity.class);
		// The backend confirms the order behind the open list, so the row's confirm button acts on
		// a stale status.
		call("c_myorder/waitconfirm", "oid", oid);
		click(row(my, R.id.lv_recoder_ing, 0).findViewById(R.id.btn_eva));
		assertEquals("该订单不能确认", dialog());
		call("c_remark/saveReamrk", "uid", uid, "oid", oid, "rtext", "好");
		EvaluateContentActivity e = launch(EvaluateContentActivity.class, new Intent(app, EvaluateContentActivity.class).putExtra("oid", oid));
		type(e, R.id.et_content, "再评");
		click(e, R.id.tv_save);
		assertEquals("该订单不能评价", dialog());
		assertFalse(e.isFinishing());
		// "99" is an order id that was never created.
		launch(OrderdetailActivity.class, new Intent(app, OrderdetailActivity.class).putExtra("oid", "99"));
		assertEquals("订单不存在", dialog());
	}

	/** Without network the bills, orders and about screens and the evaluation's save say so. */
	@Test
	public void withoutNetworkScreensSaySo() throws Exception {
		String oid = order(1, 4);
		offline();
		for (Class<? extends Activity> c : new Class[] { BilllistActivity.class, MyrecoderActivity.class, AboutActivity.class }) {
			// Clears the recorded alert dialogs, so a dialog left by the previous screen cannot
			// pass this screen's check.
			ShadowAlertDialog.reset();
			launch(c);
			assertEquals("无网络", dialog());
		}
		EvaluateContentActivity e = launch(EvaluateContentActivity.class, new Intent(app, EvaluateContentActivity.class).putExtra("oid", oid));
		type(e, R.id.et_content, "好");
		click(e, R.id.tv_save);
		assertEquals("无网络", dialog());
		assertFalse(e.isFinishing());
	}
}
