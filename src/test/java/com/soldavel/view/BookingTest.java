package com.soldavel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import backend.Backend;
import com.soldavel.AppTest;
import com.soldavel.R;
import com.soldavel.common.SPUtil;
import com.soldavel.entity.Product;
import com.soldavel.entity.Shopcar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class BookingTest extends AppTest {
	/**
	 * The one phone all tests log in with.
	 */
	private static final String P = "13800000008";
	private String uid;
	private ActivityController<ServiceActivity> booking;

	/** Logs in (with an address if asked), fills the cart with 2x product 1, 1x 2 and 1x 3, and books the rows of 1 and 3. */
	private ServiceActivity book(boolean address) throws Exception {
		uid = login(P);
		if (address) {
			call("c_addr/addAddr", "uid", uid, "uname", "张三", "uphone", P, "address", "幸福路1号");
		}
		call("c_car/addCart", "uid", uid, "pid", "1", "buynum", "2");
		call("c_car/addCart", "uid", uid, "pid", "2");
		call("c_car/addCart", "uid", uid, "pid", "3");
		ArrayList<Shopcar> list = new ArrayList<Shopcar>();
		for (JSONObject r : cart()) {
			// Product 2's row is left out of the booking, so it stays in the cart.
			if (r.getInt("pid") != 2) {
				Shopcar s = new Shopcar();
				s.setId(r.getInt("cid"));
				s.setPid(r.getInt("pid"));
				s.setCount(r.getInt("buyamount"));
				list.add(s);
			}
		}
		booking = Robolectric.buildActivity(ServiceActivity.class, new Intent(app, ServiceActivity.class).putExtra("jsonlist", list)).setup();
		settle();
		return booking.get();
	}

	private ArrayList<JSONObject> cart() throws Exception {
		JSONArray a = call("c_car/cartlists", "uid", uid).getJSONArray("obj");
		ArrayList<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	/** Back on the booking screen from one it opened. */
	private void reload() {
		// Runs the lifecycle a return from another screen would, so the booking screen shows what
		// was changed there.
		booking.pause().stop().restart().start().resume();
		settle();
	}

	private ConfirmrecoderActivity confirm() {
		click(booking.get(), R.id.tv_nextsetp);
		// opened() consumes the intent that next step started.
		return launch(ConfirmrecoderActivity.class, opened(ConfirmrecoderActivity.class));
	}

	/** The pay type screen's intent from a confirmed order of 201.00. */
	private Intent toPay() throws Exception {
		book(true);
		click(confirm(), R.id.btn_pay);
		return opened(PaytypeActivity.class);
	}

	/** The order's state as the in-progress orders list shows it. */
	private int sta() throws Exception {
		// Reads the first in-progress order; each test here makes only one.
		return call("c_myorder/ingorder", "uid", uid).getJSONObject("obj").getJSONArray("list").getJSONObject(0).getInt("ordersta");
	}

	private String cash() throws Exception {
		return call("c_myinfo/getMyinfo", "uid", uid).getJSONObject("obj").getString("cash");
	}

	private int drawn(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The booked rows leave the cart, the default address and time show, the rows open their screens, next step confirms the chosen equipment. */
	@Test
	public void bookingSettlesShowsDefaultsAndConfirms() throws Exception {
		ServiceActivity a = book(true);
		assertEquals(1, cart().size());
		assertEquals(2, cart().get(0).getInt("pid"));
		assertEquals("幸福路1号", text(a, R.id.tv_address));
		assertEquals("张三", text(a, R.id.tv_name));
		assertEquals(P, text(a, R.id.tv_phone));
		assertTrue(text(a, R.id.tv_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:00"));
		Spinner sp = (Spinner) a.findViewById(R.id.spinner);
		// Two entries; position 1 is "无设备". The default shows as "有设备" on the confirmation.
		assertEquals(2, sp.getCount());
		assertEquals("无设备", sp.getItemAtPosition(1));
		sp.setSelection(1);
		settle();
		click(a, R.id.ll_time);
		// The first order in a freshly reset backend is "1".
		assertEquals("1", opened(SettimeActivity.class).getStringExtra("oid"));
		click(a, R.id.ll_add);
		opened(SelAddActivity.class);
		click(a, R.id.tv_nextsetp);
		Intent i = opened(ConfirmrecoderActivity.class);
		assertEquals("1", i.getStringExtra("oid"));
		assertEquals(1, sta());
		assertEquals("无设备", text(launch(ConfirmrecoderActivity.class, i), R.id.tv_play));
	}

	/** A second booking has no order until its own settle returns; one product alone settles as one item. */
	@Test
	public void secondBookingOfOneProductUsesItsOwnOrder() throws Exception {
		book(true);
		Product p = new Product();
		p.setId(3);
		// Held before the screen is built, so its settle request waits behind the latch.
		// performClick is used because click() would settle, and settle cannot finish while the
		// latch is held.
		CountDownLatch settling = hold();
		ServiceActivity a = Robolectric.buildActivity(ServiceActivity.class, new Intent(app, ServiceActivity.class).putExtra("product", p)).setup().get();
		a.findViewById(R.id.ll_time).performClick();
		assertNull(opened(SettimeActivity.class).getStringExtra("oid"));
		settling.countDown();
		settle();
		click(a, R.id.ll_time);
		// "2", because the booking above took order 1.
		assertEquals("2", opened(SettimeActivity.class).getStringExtra("oid"));
	}

	/** With no address yet the backend's refusal shows, on opening and on next step. */
	@Test
	public void bookingWithoutAddressShowsRefusal() throws Exception {
		ServiceActivity a = book(false);
		assertEquals("请先添加服务地址", dialog());
		click(a, R.id.tv_nextsetp);
		assertEquals("请先添加服务地址", dialog());
		assertNull(nextScreen());
	}

	/** SettimeActivity: the day runs to the chosen month's last; the chosen time is saved, shows on the booking screen and in the confirmed order. */
	@Test
	public void chosenTimeShowsOnBookingAndInConfirmedOrder() throws Exception {
		ServiceActivity a = book(true);
		click(a, R.id.ll_time);
		SettimeActivity t = launch(SettimeActivity.class, opened(SettimeActivity.class));
		// Next year is inside the picker's range and always in the future.
		int y = Calendar.getInstance().get(Calendar.YEAR) + 1;
		((NumberPicker) t.findViewById(R.id.year)).setValue(y);
		NumberPicker month = (NumberPicker) t.findViewById(R.id.month);
		month.setValue(2);
		// setValue does not fire the change listener, so it is called by hand.
		shadowOf(month).getOnValueChangeListener().onValueChange(month, 1, 2);
		assertEquals(new GregorianCalendar(y, Calendar.FEBRUARY, 1).getActualMaximum(Calendar.DAY_OF_MONTH), ((NumberPicker) t.findViewById(R.id.day)).getMaxValue());
		// Day 15 fits February's maximum, so the listener need not run again for March.
		month.setValue(3);
		((NumberPicker) t.findViewById(R.id.day)).setValue(15);
		((NumberPicker) t.findViewById(R.id.hour)).setValue(10);
		((NumberPicker) t.findViewById(R.id.minute)).setValue(30);
		click(t, R.id.tv_save);
		assertTrue(t.isFinishing());
		reload();
		assertEquals(y + "-03-15 10:30", text(a, R.id.tv_time));
		assertEquals(y + "-03-15 10:30", text(confirm(), R.id.tv_time));
	}

	/** An address added from the chooser (empty fields refused) is listed, and choosing it shows it on the booking screen. */
	@Test
	public void addedAddressIsListedAndChosenForBooking() throws Exception {
		ServiceActivity a = book(true);
		click(a, R.id.ll_add);
		SelAddActivity s = launch(SelAddActivity.class, opened(SelAddActivity.class));
		click(s, R.id.btn_add);
		Intent i = opened(SetaddressActivity.class);
		assertEquals("add", i.getStringExtra("type"));
		assertEquals("1", i.getStringExtra("oid"));
		assertTrue(s.isFinishing());
		SetaddressActivity e = launch(SetaddressActivity.class, i);
		click(e, R.id.tv_save);
		assertEquals("姓名不能为空", dialog());
		type(e, R.id.et_name, "李四");
		click(e, R.id.tv_save);
		assertEquals("手机号不能为空", dialog());
		type(e, R.id.et_phone, P);
		click(e, R.id.tv_save);
		assertEquals("地址不能为空", dialog());
		type(e, R.id.et_add, "和平街2号");
		click(e, R.id.tv_save);
		assertTrue(e.isFinishing());
		// The chooser passed an oid, so saving closes without opening ServiceAddActivity.
		assertNull(nextScreen());
		// A new chooser, since the first one finished when it opened the form.
		s = launch(SelAddActivity.class);
		ListView lv = (ListView) s.findViewById(R.id.lv_add);
		// The booking's default address plus the one just added.
		assertEquals(2, lv.getAdapter().getCount());
		View r = row(lv, 1);
		assertEquals("详细地址: 和平街2号", text(r, R.id.tv_add));
		lv.performItemClick(r, 1, 1);
		settle();
		assertTrue(s.isFinishing());
		reload();
		assertEquals("和平街2号", text(a, R.id.tv_address));
		assertEquals("李四", text(a, R.id.tv_name));
	}

	/** The confirmation shows the order as booked and its rows; pay opens the pay type with oid and money. */
	@Test
	public void confirmationShowsOrderAndOpensPayType() throws Exception {
		ServiceActivity a = book(true);
		String time = text(a, R.id.tv_time);
		ConfirmrecoderActivity c = confirm();
		assertEquals(time, text(c, R.id.tv_time));
		assertEquals("幸福路1号", text(c, R.id.tv_address));
		assertEquals("张三", text(c, R.id.tv_name));
		assertEquals(P, text(c, R.id.tv_phone));
		assertEquals("有设备", text(c, R.id.tv_play));
		// Looked up through the pay button's parent because the rows use tv_price as well.
		assertEquals("201.00", text((View) c.findViewById(R.id.btn_pay).getParent(), R.id.tv_price));
		ListView lv = (ListView) c.findViewById(R.id.lv_services);
		assertEquals(2, lv.getAdapter().getCount());
		View r = row(lv, 0);
		assertEquals("空调清洗", text(r, R.id.tv_name));
		assertEquals("￥88.00x2", text(r, R.id.tv_count));
		assertEquals("176.00", text(r, R.id.tv_price));
		click(c, R.id.btn_pay);
		Intent i = opened(PaytypeActivity.class);
		assertEquals("1", i.getStringExtra("oid"));
		assertEquals("201.00", i.getStringExtra("money"));
	}

	/** Alipay only highlights, WeChat asks a prepay for this order and leaves it unpaid, wallet goes to set or enter the pay password. */
	@Test
	public void payTypeHighlightsAlipayAsksWechatPrepayAndRoutesWallet() throws Exception {
		Intent pay = toPay();
		PaytypeActivity p = launch(PaytypeActivity.class, pay);
		assertEquals("201.00", text(p, R.id.tv_money));
		click(p, R.id.ll_alipay);
		assertEquals(R.drawable.paytype_pressed, drawn(p, R.id.iv_alipay));
		assertNull(nextScreen());
		// Alipay only changes the highlight; nothing reaches the backend.
		assertNull(Backend.lastPrepayId());
		click(p, R.id.ll_wx);
		assertNotNull(Backend.lastPrepayId());
		// Still 1: the prepay alone does not pay the order.
		assertEquals(1, sta());
		click(p, R.id.ll_wallet);
		opened(ServicepwdActivity.class);
		assertTrue(p.isFinishing());
		call("c_moneypay/setUpwd", "uid", uid, "upwd", "123456");
		// A new pay type screen, since the first one finished when it opened ServicepwdActivity.
		click(launch(PaytypeActivity.class, pay), R.id.ll_wallet);
		opened(PaypwdActivity.class);
	}

	/** Empty and unequal passwords refused, a saved one leads to entering it. */
	@Test
	public void payPasswordRefusesEmptyAndUnequalThenSaves() throws Exception {
		uid = login(P);
		ServicepwdActivity s = launch(ServicepwdActivity.class);
		click(s, R.id.tv_save);
		assertEquals("密码不能为空", dialog());
		type(s, R.id.et_newpwd, "123456");
		click(s, R.id.tv_save);
		assertEquals("重复密码不能为空", dialog());
		type(s, R.id.et_repwd, "123465");
		click(s, R.id.tv_save);
		assertEquals("重复密码错误", dialog());
		assertNull(nextScreen());
		type(s, R.id.et_repwd, "123456");
		click(s, R.id.tv_save);
		opened(PaypwdActivity.class);
	}

	/** Wrong password refused, short balance opens recharge, after a credited recharge the order is paid from the wallet. */
	@Test
	public void walletPayRefusesOpensRechargeThenPaysOnce() throws Exception {
		toPay();
		call("c_moneypay/setUpwd", "uid", uid, "upwd", "123456");
		PaypwdActivity p = launch(PaypwdActivity.class);
		assertEquals("201.00", text(p, R.id.tv_money));
		type(p, R.id.et_pwd, "654321");
		click(p, R.id.tv_save);
		assertEquals("支付密码错误", dialog());
		type(p, R.id.et_pwd, "123456");
		click(p, R.id.tv_save);
		// The wallet holds 0.00 against 201.00, so recharge opens instead of paying.
		opened(RechageActivity.class);
		assertTrue(p.isFinishing());
		assertEquals(1, sta());
		// 50000 fen is 500.00; 500.00 − 201.00 = 299.00 left after the payment.
		paid(P, "50000", "0");
		p = launch(PaypwdActivity.class);
		type(p, R.id.et_pwd, "123456");
		click(p, R.id.tv_save);
		assertTrue(p.isFinishing());
		assertNull(nextScreen());
		assertEquals(2, sta());
		assertEquals("299.00", cash());
	}

	/** 200 chosen then WeChat asks a prepay of 20000 fen; nothing is credited until it is paid. */
	@Test
	public void rechargeAsksPrepayForChosenAmount() throws Exception {
		uid = login(P);
		SPUtil.instance.setUserphone(app, P);
		RechageActivity r = launch(RechageActivity.class);
		// 200 chosen, so the prepay is for 20000 fen.
		click(r, R.id.btn_money200);
		click(r, R.id.ll_wx);
		assertEquals("0.00", cash());
		Backend.markPaid(Backend.lastPrepayId());
		assertEquals("200.00", cash());
	}

	/** No network: booking closes without settling, payment screens ask nothing. */
	@Test
	public void withoutNetworkNothingIsBookedOrAsked() throws Exception {
		uid = login(P);
		call("c_car/addCart", "uid", uid, "pid", "1");
		// Only the app's own network check sees this; call() and cart() still reach the backend.
		offline();
		Shopcar s = new Shopcar();
		s.setId(cart().get(0).getInt("cid"));
		s.setPid(1);
		s.setCount(1);
		ArrayList<Shopcar> list = new ArrayList<Shopcar>();
		list.add(s);
		ServiceActivity a = launch(ServiceActivity.class, new Intent(app, ServiceActivity.class).putExtra("jsonlist", list));
		// This refusal is a toast, not a dialog.
		assertEquals("无网络,请检查网络", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// Still one row: nothing was settled.
		assertEquals(1, cart().size());
		PaytypeActivity p = launch(PaytypeActivity.class, new Intent(app, PaytypeActivity.class).putExtra("oid", "1").putExtra("money", "88.00"));
		click(p, R.id.ll_wx);
		assertEquals("无网络", dialog());
		click(p, R.id.ll_wallet);
		assertEquals("无网络", dialog());
		click(launch(RechageActivity.class), R.id.ll_wx);
		assertEquals("无网络", dialog());
		assertNull(nextScreen());
		assertNull(Backend.lastPrepayId());
	}
}
