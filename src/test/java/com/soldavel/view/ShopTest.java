/*
 * Robolectric tests for the shopping flow: the main screen's tabs, menu, cart badge and back key,
 * the home grid, the product detail screen, the evaluation list and the cart with its totals, plus
 * refused and offline replies. Server state is set up first with the base class helpers (login,
 * call, order, paid), using the same endpoint paths the app posts to. The screens are then
 * launched and read through their view ids, and the private helpers below wrap the repeated
 * lookups.
 */
package com.soldavel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.soldavel.AppTest;
import com.soldavel.R;
import com.soldavel.entity.Product;
import com.soldavel.entity.Shopcar;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ShopTest extends AppTest {

	/**
	 * Builds the Product extra by hand so a detail screen can be opened for any id, name and price
	 * without going through the grid; the icon path follows the id, so id 3 gives /img/p3.png.
	 */
	private Activity detail(int id, String name, String money) {
		Product p = new Product();
		p.setId(id);
		p.setPname(name);
		p.setMoney(money);
		p.setIcon("/img/p" + id + ".png");
		return launch(ProductDetailActivity.class, new Intent(app, ProductDetailActivity.class).putExtra("product", p));
	}

	private String rowText(Activity a, int list, int i, int id) {
		return text(row(a, list, i), id);
	}

	/**
	 * Gives -1 when the list has no adapter at all and the adapter's count otherwise, so a screen
	 * that never got a list (-1) can be told apart from one that got an empty list (0), as the
	 * offline test does.
	 */
	private int rows(Activity a, int list) {
		ListAdapter ad = ((AdapterView<ListAdapter>) a.findViewById(list)).getAdapter();
		return ad == null ? -1 : ad.getCount();
	}

	/**
	 * After the click it checks the title and the pager page, then reads the Robolectric shadow of
	 * the icon's drawable to learn which resource it was created from, which is how the pressed
	 * icon is recognised.
	 */
	private void assertTab(Activity main, int tab, String title, int icon, int pressed, int page) {
		click(main, tab);
		assertEquals(title, text(main, R.id.tv_title));
		assertEquals(page, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals(pressed, shadowOf(((ImageView) main.findViewById(icon)).getDrawable()).getCreatedFromResId());
	}

	/** Tabs set title, icon and colour; person icon toggles the menu; badge from the broadcast; back once warns. */
	@Test
	public void mainTabsMenuBadgeAndBack() {
		MainActivity main = launch(MainActivity.class);
		assertTab(main, R.id.ll_shopcar, "购物车", R.id.iv_shopcar, R.drawable.shopcar_pressed, 1);
		assertEquals(main.getResources().getColor(R.color.main_display_color), ((TextView) main.findViewById(R.id.tv_shopcar)).getCurrentTextColor());
		assertEquals(main.getResources().getColor(R.color.main_nomal_color), ((TextView) main.findViewById(R.id.tv_home)).getCurrentTextColor());
		assertTab(main, R.id.ll_directory, "通讯录", R.id.iv_directory, R.drawable.directory_pressed, 2);
		assertTab(main, R.id.ll_my, "我的", R.id.iv_my, R.drawable.my_pressed, 3);
		// Leaving the cart tab must also put its icon back to the normal drawable, not only press
		// the new one.
		assertEquals(R.drawable.shopcar_normal, shadowOf(((ImageView) main.findViewById(R.id.iv_shopcar)).getDrawable()).getCreatedFromResId());
		assertTab(main, R.id.ll_home, "首页", R.id.iv_home, R.drawable.home_pressed, 0);
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
		assertEquals("通讯录", text(main, R.id.tv_title));
		assertEquals(R.drawable.directory_pressed, shadowOf(((ImageView) main.findViewById(R.id.iv_directory)).getDrawable()).getCreatedFromResId());

		// The menu is found by position, as the first child of the content root's first child, so
		// this depends on the menu coming first in the main layout.
		View menu = ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(View.GONE, menu.getVisibility());
		click(main, R.id.iv_main_personset);
		assertEquals(View.VISIBLE, menu.getVisibility());
		click(main, R.id.iv_main_personset);
		assertEquals(View.GONE, menu.getVisibility());

		TextView badge = (TextView) main.findViewById(R.id.tv_shopcar_count);
		app.sendBroadcast(new Intent("com.soldavel.showshopcount").putExtra("count", "3"));
		settle();
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
		// A count of "0" hides the badge rather than showing 0.
		app.sendBroadcast(new Intent("com.soldavel.showshopcount").putExtra("count", "0"));
		settle();
		assertEquals(View.GONE, badge.getVisibility());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
	}

	/** The home grid lists the seeded products; a tap opens the detail with that product. */
	@Test
	public void homeListsProductsAndOpensDetail() {
		MainActivity main = launch(MainActivity.class);
		// Four rows means every seeded product is listed; position 1 counts from zero, so it is
		// the second product, id 2.
		assertEquals(4, rows(main, R.id.pgridView));
		assertEquals("油烟机清洗", rowText(main, R.id.pgridView, 1, R.id.tv_name));
		assertEquals("￥128.00", rowText(main, R.id.pgridView, 1, R.id.tv_price));
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.pgridView);
		grid.performItemClick(null, 1, 1);
		Intent next = opened(ProductDetailActivity.class);
		Product p = (Product) next.getSerializableExtra("product");
		assertEquals(2, p.getId());
		assertEquals("128.00", p.getMoney());
	}

	/** Name, price, banners and detail images; add to cart lands in the cart; evaluations and booking open. */
	@Test
	public void detailShowsProductAddsToCartAndLinks() throws Exception {
		login("13800000011");
		// Main is launched before the detail screen so it is alive to receive the cart count sent
		// on adding; the badge check after adding reads this instance.
		MainActivity main = launch(MainActivity.class);
		Activity d = detail(1, "空调清洗", "88.00");
		assertEquals("空调清洗", text(d, R.id.tv_title));
		assertEquals("88.00", text(d, R.id.tv_price));
		// Products 1 and 3 show different banner counts (two and three), so the banner pager is
		// filled per product.
		assertEquals(2, ((ViewPager) d.findViewById(R.id.vp)).getAdapter().getCount());
		assertEquals(2, ((ViewGroup) d.findViewById(R.id.ll_detail)).getChildCount());
		assertEquals(3, ((ViewPager) detail(3, "家庭保洁", "25.00").findViewById(R.id.vp)).getAdapter().getCount());
		click(d, R.id.btn_addshopcar);
		assertEquals("加入购物车成功", dialog());
		assertEquals("1", text(main, R.id.tv_shopcar_count));
		click(d, R.id.ll_pllb);
		Intent next = opened(EvaluateActivity.class);
		assertEquals(1, next.getIntExtra("pid", 0));
		click(d, R.id.btn_addshopcarservice);
		next = opened(ServiceActivity.class);
		// Booking hands the service screen the product as a one-row Shopcar list with count 1, the
		// same shape the cart's pay button sends.
		List<Shopcar> l = (List<Shopcar>) next.getSerializableExtra("jsonlist");
		assertEquals(1, l.size());
		assertEquals(1, l.get(0).getPid());
		assertEquals(1, l.get(0).getCount());

		main = launch(MainActivity.class);
		assertEquals(1, rows(main, R.id.lv_shopcar));
		assertEquals("空调清洗", rowText(main, R.id.lv_shopcar, 0, R.id.tv_name));
	}

	/** A product's remarks are listed; one without remarks says so. */
	@Test
	public void evaluationsListRemarksOfProduct() throws Exception {
		String uid = login("13800000012");
		// The backend confirms an order only in state 3 (paid and its service time passed) and
		// takes a remark only on a confirmed one, so order, paid, waitconfirm and saveReamrk must
		// run in this order.
		String oid = order(uid, "13800000012", 1, "1");
		paid("13800000012", "8800", oid);
		call("c_myorder/waitconfirm", "oid", oid);
		call("c_remark/saveReamrk", "uid", uid, "oid", oid, "rtext", "师傅很专业");

		Activity e = launch(EvaluateActivity.class, new Intent(app, EvaluateActivity.class).putExtra("pid", 1));
		assertEquals(1, rows(e, R.id.lv_evaluate));
		assertEquals("师傅很专业", rowText(e, R.id.lv_evaluate, 0, R.id.tv_evaluate_content));
		// No nickname was set, so the backend names the remark by the phone number.
		assertEquals("13800000012", rowText(e, R.id.lv_evaluate, 0, R.id.tv_name));
		assertEquals("产品类型    :空调清洗", rowText(e, R.id.lv_evaluate, 0, R.id.tv_type));

		launch(EvaluateActivity.class, new Intent(app, EvaluateActivity.class).putExtra("pid", 2));
		assertEquals("还没有评价", dialog());
	}

	/** Cart rows, +/-, checkout of the chosen rows, delete keeps the total the sum of the rows left, empty cart. */
	@Test
	public void cartCountsCheckoutDeleteAndTotal() throws Exception {
		String uid = login("13800000013");
		call("c_car/addCart", "uid", uid, "pid", "1");
		call("c_car/addCart", "uid", uid, "pid", "3");
		MainActivity main = launch(MainActivity.class);
		int lv = R.id.lv_shopcar;
		assertEquals(2, rows(main, lv));
		assertEquals("家庭保洁", rowText(main, lv, 1, R.id.tv_name));
		// The total is the sum of price times count over the rows: 88 + 25 = 113.0; one + on row 0
		// makes it 2 × 88 + 25 = 201.0.
		assertEquals("113.0", text(main, R.id.tv_money));
		click(row(main, lv, 0).findViewById(R.id.iv_add));
		assertEquals("2", rowText(main, lv, 0, R.id.tv_count));
		assertEquals("201.0", text(main, R.id.tv_money));
		click(row(main, lv, 0).findViewById(R.id.iv_add));
		// A second + followed by one iv_plus click leaves the count at 2, so iv_plus lowers it by
		// one.
		click(row(main, lv, 0).findViewById(R.id.iv_plus));
		assertEquals("2", rowText(main, lv, 0, R.id.tv_count));

		click(main, R.id.btn_pay);
		assertEquals("请选中需要支付的服务", dialog());
		assertNull(nextScreen());
		click(main, R.id.cb_selall);
		click(main, R.id.btn_pay);
		Intent next = opened(ServiceActivity.class);
		List<Shopcar> l = (List<Shopcar>) next.getSerializableExtra("jsonlist");
		// Select-all sends both rows in list order, the first with its raised count of 2.
		assertEquals(2, l.size());
		assertEquals(2, l.get(0).getCount());
		assertEquals(3, l.get(1).getPid());

		click(row(main, lv, 1).findViewById(R.id.iv_del));
		assertEquals(1, rows(main, lv));
		// Deleting the 25.00 row leaves 2 × 88 = 176.0, the sum of the only row left.
		assertEquals("176.0", text(main, R.id.tv_money));
		click(main, R.id.btn_pay);
		assertNull(nextScreen());
		click(row(main, lv, 0).findViewById(R.id.iv_del));
		assertEquals(0, rows(main, lv));
		click(main, R.id.btn_pay);
		assertEquals("您的购物车是空的", dialog());
	}

	/** Refusals and no network: add to cart logged out shows the backend's msg; screens without network say so. */
	@Test
	public void refusedAndOfflinePaths() {
		// No login has happened, so the backend finds no user for the cart call and its msg is
		// shown unchanged.
		Activity d = detail(2, "油烟机清洗", "128.00");
		click(d, R.id.btn_addshopcar);
		assertEquals("用户不存在", dialog());
		offline();
		click(d, R.id.btn_addshopcar);
		assertEquals("无网络,请检查网络", dialog());
		detail(2, "油烟机清洗", "128.00");
		assertEquals("无网络", dialog());
		launch(EvaluateActivity.class, new Intent(app, EvaluateActivity.class).putExtra("pid", 2));
		assertEquals("无网络", dialog());
		MainActivity main = launch(MainActivity.class);
		// Offline, the grid and cart list never get an adapter (-1), while the list behind ll_dp
		// gets one with no rows (0).
		assertEquals(-1, rows(main, R.id.pgridView));
		assertEquals(-1, rows(main, R.id.lv_shopcar));
		click(main, R.id.btn_pay);
		assertEquals("您的购物车是空的", dialog());
		click(main, R.id.ll_dp);
		assertEquals(0, rows(main, R.id.lv_dp));
	}

	/** The main screen closed before its tabs' replies arrive: the replies are dropped. */
	@Test
	public void mainClosedBeforeRepliesArrive() throws Exception {
		login("13800000014");
		CountDownLatch replies = hold();
		// The whole lifecycle runs to destroy while the held replies wait; there is no assertion,
		// so the test passes as long as delivering them afterwards throws nothing.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		replies.countDown();
		settle();
	}
}
