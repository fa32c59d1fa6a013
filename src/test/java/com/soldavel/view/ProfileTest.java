/*
 * Robolectric tests of the profile side: the main screen's contacts and My tabs, adding friends,
 * logout, person settings with their editors and head upload, pay password change and reset,
 * addresses, and two static screens. Backend state is set up through login and call. The screens
 * are then driven with click and type and checked by their texts, dialogs and started intents. The
 * private helpers keep the tests short: says clicks and checks the dialog message, opens pairs
 * clicks with the screens they start, profile reads one getMyinfo field, touch sends synthetic
 * motion events, isDefault reads the default mark, and pay tries a wallet payment on a new order.
 */
package com.soldavel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import backend.Backend;
import com.soldavel.AppTest;
import com.soldavel.R;
import com.soldavel.common.SPUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends AppTest {
	/**
	 * ME is the user under test, and FRIEND is a phone that ME recommends.
	 */
	private static final String ME = "13800000001", FRIEND = "13900000001";

	/** Group counts, a group's list, a recommended friend deleted by sliding its row open, "添加". */
	@Test
	public void contactsTabShowsGroupsAndDeletesSwipedFriend() throws Exception {
		String uid = login(ME);
		// Two phones are recommended and only FRIEND logs in. The counts below expect 1, 2 and 1,
		// and lv_other lists the phone that never logged in.
		call("c_book/setRecommend", "uid", uid, "rname", "张三", "rphone", FRIEND);
		call("c_book/setRecommend", "uid", uid, "rname", "李四", "rphone", "13900000002");
		login(FRIEND);
		// login(FRIEND) ran after ME's, so storing ME's uid again makes the main screen show ME's
		// contacts.
		SPUtil.instance.setUid(app, uid);
		MainActivity main = launch(MainActivity.class);
		assertEquals("1", text(main, R.id.tv_hb));
		assertEquals("2", text(main, R.id.tv_dp));
		assertEquals("1", text(main, R.id.tv_yyzx));
		click(main, R.id.ll_dp);
		ListView dp = (ListView) main.findViewById(R.id.lv_dp);
		assertEquals(View.VISIBLE, dp.getVisibility());
		assertEquals(2, dp.getAdapter().getCount());
		click(main, R.id.ll_yyzx);
		assertEquals(1, ((ListView) main.findViewById(R.id.lv_yyzx)).getAdapter().getCount());
		ListView other = (ListView) main.findViewById(R.id.lv_other);
		assertEquals(1, other.getAdapter().getCount());
		View row = other.getChildAt(0);
		assertEquals("13900000002", text(row, R.id.tv_phone));
		// Vertical center of the first row, so every touch lands on that row.
		int y = row.getTop() + row.getHeight() / 2;
		// Slides the row 100 px left, from x 250 to 150, to open it. The next tap at x 300 hits
		// the opened row's right side, and after settle the row is gone from the adapter.
		touch(other, MotionEvent.ACTION_DOWN, 250, y);
		touch(other, MotionEvent.ACTION_MOVE, 150, y);
		touch(other, MotionEvent.ACTION_UP, 150, y);
		touch(other, MotionEvent.ACTION_DOWN, 300, y);
		touch(other, MotionEvent.ACTION_UP, 300, y);
		settle();
		assertEquals(0, other.getAdapter().getCount());
		click(main, R.id.tv_addfriends);
		opened(AddFriendsActivity.class);
	}

	/** Empty name, phone refused; a saved friend is listed, and a partner once that phone logs in. */
	@Test
	public void addedFriendIsListedThenBecomesPartner() throws Exception {
		String uid = login(ME);
		AddFriendsActivity add = launch(AddFriendsActivity.class);
		// The refusals come in field order: the name is checked before the phone.
		says(add, R.id.tv_save, "姓名不能为空");
		type(add, R.id.et_name, "张三");
		says(add, R.id.tv_save, "手机号不能为空");
		type(add, R.id.et_phone, FRIEND);
		click(add, R.id.tv_save);
		assertTrue(add.isFinishing());
		ListView other = (ListView) launch(MainActivity.class).findViewById(R.id.lv_other);
		assertEquals(FRIEND, text(other.getChildAt(0), R.id.tv_phone));
		// FRIEND logs in through the real login screen, using the backend's SMS code for that
		// phone.
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.et_phone, FRIEND);
		click(login, R.id.tv_getcode);
		type(login, R.id.et_code, Backend.smsCode(FRIEND));
		click(login, R.id.btn_login);
		opened(MainActivity.class);
		// Back as ME: FRIEND now counts in tv_hb and no longer appears in lv_other.
		SPUtil.instance.setUid(app, uid);
		MainActivity main = launch(MainActivity.class);
		assertEquals("1", text(main, R.id.tv_hb));
		assertEquals(0, ((ListView) main.findViewById(R.id.lv_other)).getAdapter().getCount());
	}

	/** Add friend refusals: no network, then a phone already recommended (backend). */
	@Test
	public void addFriendRefusedOfflineAndTwice() throws Exception {
		String uid = login(ME);
		call("c_book/setRecommend", "uid", uid, "rname", "张三", "rphone", FRIEND);
		// Keeps the current network info, so it can be restored after offline().
		ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = net.getActiveNetworkInfo();
		offline();
		AddFriendsActivity add = launch(AddFriendsActivity.class);
		type(add, R.id.et_name, "张三");
		type(add, R.id.et_phone, FRIEND);
		says(add, R.id.tv_save, "无网络！");
		// Back online, the same save reaches the backend, which refuses the phone because it was
		// already recommended.
		shadowOf(net).setActiveNetworkInfo(on);
		says(add, R.id.tv_save, "已推荐过该号码");
		assertFalse(add.isFinishing());
	}

	/** Name and balance from getMyinfo, each entry's screen, the logout dialog's cancel. */
	@Test
	public void myTabShowsProfileAndOpensEntries() throws Exception {
		String uid = login(ME);
		call("c_userinfo/editName", "uid", uid, "cname", "王五");
		// A recharge of "1000" is expected to show as "￥10.00".
		paid(ME, "1000", "0");
		MainActivity main = launch(MainActivity.class);
		// Searching inside the parent of ll_goperson limits tv_name and tv_money to that part of
		// the My tab.
		View my = (View) main.findViewById(R.id.ll_goperson).getParent();
		assertEquals("王五", text(my, R.id.tv_name));
		assertEquals("￥10.00", text(my, R.id.tv_money));
		// Ids and screens are paired by index: each click must open the screen in the same
		// position.
		opens(main, new int[] { R.id.ll_goperson, R.id.ll_personal_qbcz, R.id.ll_personal_xfzd, R.id.ll_personal_wddd, R.id.ll_personal_gywm, R.id.ll_personal_lxwm },
				PersonsetActivity.class, RechageActivity.class, BilllistActivity.class, MyrecoderActivity.class, AboutActivity.class, ContractActivity.class);
		click(main, R.id.ll_personal_tcdl);
		Dialog logout = ShadowDialog.getLatestDialog();
		// In this dialog the negative button logs out, so the positive button cancels: the dialog
		// closes and the stored uid stays the same.
		assertEquals("退出登录", text(logout.getWindow().getDecorView(), R.id.negativeButton));
		click(logout.findViewById(R.id.positiveButton));
		assertFalse(logout.isShowing());
		assertEquals(uid, SPUtil.instance.getUid(app));
	}

	/** Logout stores uid "0", opens login, finishes the screens; the name then shows empty. */
	@Test
	public void logoutClearsUserAndFinishesScreens() throws Exception {
		String uid = login(ME);
		call("c_userinfo/editName", "uid", uid, "cname", "王五");
		MainActivity main = launch(MainActivity.class);
		PersonsetActivity person = launch(PersonsetActivity.class);
		assertEquals("王五", text(person, R.id.tv_name));
		click(main, R.id.ll_personal_tcdl);
		// The negative button logs out, stores uid "0" and starts the login screen.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton));
		assertEquals("0", SPUtil.instance.getUid(app));
		opened(LoginActivity.class);
		assertTrue(main.isFinishing());
		assertTrue(person.isFinishing());
		// After logout the settings screen shows an empty name.
		assertEquals("", text(launch(PersonsetActivity.class), R.id.tv_name));
	}

	/** Stored name and sex, the four editors, a gallery photo cropped and uploaded as head. */
	@Test
	public void personSettingsOpensEditorsAndUploadsHead() throws Exception {
		String uid = login(ME);
		// Name and sex are stored only on the device, so the settings screen shows them without a
		// backend edit.
		SPUtil.instance.setUserCname(app, "王五");
		SPUtil.instance.setUsersex(app, "女");
		PersonsetActivity person = launch(PersonsetActivity.class);
		assertEquals("王五", text(person, R.id.tv_name));
		assertEquals("女", text(person, R.id.tv_sex));
		opens(person, new int[] { R.id.ll_name, R.id.ll_sex, R.id.ll_setpwd, R.id.ll_add },
				EditnameActivity.class, EditsexActivity.class, EditpwdActivity.class, ServiceAddActivity.class);
		// A new settings screen, so the head click starts from a newly launched screen.
		person = launch(PersonsetActivity.class);
		click(person, R.id.iv_head);
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		click(pop.getContentView().findViewById(R.id.bt_select));
		// Choosing from the gallery asks for content. The test returns a content Uri, then answers
		// the crop request with an 8x8 bitmap in "data".
		Intent pick = shadowOf(person).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(person).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = shadowOf(person).getNextStartedActivityForResult().intent;
		shadowOf(person).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		// Lets the upload finish before the backend profile is read.
		settle();
		String head = profile(uid, "imgicon");
		// The uploaded head path is saved on the backend and also stored on the device.
		assertTrue(head.startsWith("/upload/"));
		assertEquals(head, SPUtil.instance.getUserhead(app));
	}

	/** An empty name is refused; a saved one is shown in the settings and the profile. */
	@Test
	public void editNameRefusesEmptyAndSaves() throws Exception {
		String uid = login(ME);
		EditnameActivity edit = launch(EditnameActivity.class);
		says(edit, R.id.tv_save, "姓名不能为空");
		type(edit, R.id.et_name, "赵六");
		click(edit, R.id.tv_save);
		// Saving opens the settings screen; launching it from that intent shows the new name.
		assertEquals("赵六", text(launch(PersonsetActivity.class, opened(PersonsetActivity.class)), R.id.tv_name));
		assertEquals("赵六", profile(uid, "cname"));
	}

	/** 女 saved is shown in the settings and the profile. */
	@Test
	public void editSexSavesWoman() throws Exception {
		String uid = login(ME);
		EditsexActivity edit = launch(EditsexActivity.class);
		click(edit, R.id.ll_woman);
		click(edit, R.id.tv_save);
		assertEquals("女", text(launch(PersonsetActivity.class, opened(PersonsetActivity.class)), R.id.tv_sex));
		assertEquals("女", profile(uid, "sexName"));
	}

	/** Four refusals, a wrong old password (backend); the right one changes the pay password; "忘记原密码" opens ForgetOne. */
	@Test
	public void editPasswordRefusesThenChangesPayPassword() throws Exception {
		String uid = login(ME);
		// The pay password starts as 111111, which the wrong old password 999999 must not match.
		call("c_moneypay/setUpwd", "uid", uid, "upwd", "111111");
		EditpwdActivity edit = launch(EditpwdActivity.class);
		// The forget link opens ForgetOne before any field is filled in.
		click(edit, R.id.tv_forget);
		opened(ForgetOne.class);
		says(edit, R.id.tv_save, "旧密码不能为空");
		type(edit, R.id.et_oldpwd, "999999");
		says(edit, R.id.tv_save, "密码不能为空");
		type(edit, R.id.et_newpwd, "222222");
		says(edit, R.id.tv_save, "重复密码不能为空");
		type(edit, R.id.et_repwd, "333333");
		// The mismatched repeat is caught on the device. Only then is the wrong old password sent,
		// and the backend refuses it.
		says(edit, R.id.tv_save, "重复密码错误");
		type(edit, R.id.et_repwd, "222222");
		says(edit, R.id.tv_save, "原密码错误");
		type(edit, R.id.et_oldpwd, "111111");
		click(edit, R.id.tv_save);
		opened(PersonsetActivity.class);
		// A wallet payment with the new password succeeds.
		assertTrue(pay(uid, "222222").getBoolean("success"));
	}

	/** ForgetOne resets the pay password by SMS code; wallet pay then takes the new one. */
	@Test
	public void forgetOneResetsPayPassword() throws Exception {
		String uid = login(ME);
		call("c_moneypay/setUpwd", "uid", uid, "upwd", "111111");
		ForgetOne forget = launch(ForgetOne.class);
		type(forget, R.id.et_forget_phone, ME);
		says(forget, R.id.btn_forget_getcode, "发送成功");
		type(forget, R.id.et_forget_code, Backend.smsCode(ME));
		// The first save checks the code step; the new passwords are typed afterwards and saved
		// with tv_forget_save.
		click(forget, R.id.tv_save);
		type(forget, R.id.et_newpwd, "333333");
		type(forget, R.id.et_repwd, "333333");
		click(forget, R.id.tv_forget_save);
		assertTrue(forget.isFinishing());
		assertTrue(pay(uid, "333333").getBoolean("success"));
	}

	/** ForgetOne refusals: empty, short phone; empty code; unequal passwords; wrong code (backend). */
	@Test
	public void forgetOneRefusals() throws Exception {
		login(ME);
		ForgetOne forget = launch(ForgetOne.class);
		says(forget, R.id.tv_save, "手机号不能为空");
		// "138" is too short, so requesting a code is refused for its format.
		type(forget, R.id.et_forget_phone, "138");
		says(forget, R.id.btn_forget_getcode, "手机号格式错误");
		type(forget, R.id.et_forget_phone, ME);
		says(forget, R.id.tv_save, "验证码不能为空");
		// A wrong code passes the empty check. The backend refuses it only at the final save, once
		// both passwords match.
		type(forget, R.id.et_forget_code, "000000x");
		click(forget, R.id.tv_save);
		type(forget, R.id.et_newpwd, "333333");
		type(forget, R.id.et_repwd, "444444");
		says(forget, R.id.tv_forget_save, "重复密码错误");
		type(forget, R.id.et_repwd, "333333");
		says(forget, R.id.tv_forget_save, "验证码错误");
		assertFalse(forget.isFinishing());
	}

	/** Rows with the default marked, set default, delete, add through SetaddressActivity. */
	@Test
	public void addressesSetDefaultDeleteAndAdd() throws Exception {
		String uid = login(ME);
		// The first address added is shown as the default.
		call("c_addr/addAddr", "uid", uid, "oid", "", "uname", "王五", "uphone", "13800000009", "address", "一路1号");
		call("c_addr/addAddr", "uid", uid, "oid", "", "uname", "赵六", "uphone", "13800000008", "address", "二路2号");
		ServiceAddActivity list = launch(ServiceAddActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.lv_address);
		View second = row(lv, 1);
		assertEquals("赵六 13800000008 二路2号", text(second, R.id.tv_name) + " " + text(second, R.id.tv_phone) + " " + text(second, R.id.tv_add));
		assertTrue(isDefault(row(lv, 0)));
		assertFalse(isDefault(second));
		// Tapping the second row's mark makes it the default and clears the first row's mark.
		click(second.findViewById(R.id.cb_default));
		assertTrue(isDefault(row(lv, 1)));
		assertFalse(isDefault(row(lv, 0)));
		// Deleting row 0 leaves only "二路2号".
		click(row(lv, 0).findViewById(R.id.iv_del));
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("二路2号", text(row(lv, 0), R.id.tv_add));
		click(list, R.id.btn_add);
		// Add mode passes an empty oid and type "add".
		Intent set = opened(SetaddressActivity.class);
		assertEquals("", set.getStringExtra("oid"));
		assertEquals("add", set.getStringExtra("type"));
		SetaddressActivity add = launch(SetaddressActivity.class, set);
		type(add, R.id.et_name, "孙七");
		type(add, R.id.et_phone, "13800000007");
		type(add, R.id.et_add, "三路3号");
		click(add, R.id.tv_save);
		lv = (ListView) launch(ServiceAddActivity.class, opened(ServiceAddActivity.class)).findViewById(R.id.lv_address);
		// After saving, the new address is at row 1, after the remaining one.
		assertEquals("三路3号", text(row(lv, 1), R.id.tv_add));
	}

	/** Contact us opens from the My tab and shows its layout. */
	@Test
	public void contactUsOpensFromMyTab() {
		click(launch(MainActivity.class), R.id.ll_personal_lxwm);
		assertEquals("400-800-8888", text(launch(ContractActivity.class, opened(ContractActivity.class)), R.id.tv_phone));
	}

	/** OrderAddressActivity shows its layout. */
	@Test
	public void orderAddressShowsLayout() {
		// One child under the content root means the layout was inflated.
		assertEquals(1, ((ViewGroup) launch(OrderAddressActivity.class).findViewById(android.R.id.content)).getChildCount());
	}

	/**
	 * Clicks and expects exactly this message in the dialog.
	 */
	private void says(Activity activity, int id, String message) {
		click(activity, id);
		assertEquals(message, dialog());
	}

	/**
	 * Relies on screens having at least as many entries as ids.
	 */
	private void opens(Activity activity, int[] ids, Class<?>... screens) {
		for (int i = 0; i < ids.length; i++) {
			click(activity, ids[i]);
			opened(screens[i]);
		}
	}

	/**
	 * Reads one field from the backend's getMyinfo obj.
	 */
	private String profile(String uid, String key) throws Exception {
		return call("c_myinfo/getMyinfo", "uid", uid).getJSONObject("obj").getString(key);
	}

	private void touch(View view, int action, float x, float y) {
		// Down time, event time and meta state are all 0; the event is recycled after dispatch.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private boolean isDefault(View row) {
		// A row is the default when its mark was built from R.drawable.shopcar_choosed.
		return shadowOf(((ImageView) row.findViewById(R.id.cb_default)).getDrawable()).getCreatedFromResId() == R.drawable.shopcar_choosed;
	}

	/** Wallet pay of a new order with that password: the backend's answer. */
	private JSONObject pay(String uid, String pwd) throws Exception {
		// A new order for product 3 with an empty time, paid with "25.00" from the wallet using
		// pwd.
		String oid = order(uid, ME, 3, "");
		return call("c_moneypay/packagepay", "uid", uid, "pwd", pwd, "money", "25.00", "oid", oid);
	}
}
