/*
 * Hosts the main screen: four fragments in a ViewPager, a bottom tab bar, a left SlidingMenu and a
 * cart-count badge. Tab taps and page swipes both end in onClick, which sets the title and tab
 * highlight and selects the page. A BroadcastReceiver registered in onCreate and unregistered in
 * onDestroy updates the badge from a count extra. Back must be pressed twice within two seconds to
 * exit.
 */
package com.soldavel.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.soldavel.R;
import com.soldavel.adapter.FragmentAdapter;
import com.soldavel.api.AppContext;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * These tab indices must match the order in which initView adds the fragments: home, cart,
	 * directory, my.
	 */
	public static final int TAB_HOME = 0;
	public static final int TAB_SHOPCAR = 1;
	public static final int TAB_DIRECTORY = 2;
	public static final int TAB_MY = 3;
	private LinearLayout ll_home, ll_shopcar, ll_directory, ll_my;
	private TextView tv_shop_count;
	private ImageView iv_home, iv_shopcar, iv_directory, iv_my, iv_personset;
	private TextView tv_home, tv_shopcar, tv_directory, tv_my, tv_title;
	private TextView tv_family, tv_username, tv_info, tv_set;
	private ViewPager viewPager;
	private SlidingMenu menu;
	/**
	 * Starts at 0 and is updated on each page selection. It is read only once, for the first
	 * setCurrentItem.
	 */
	private int currentPageIndex;
	private AppContext context;
	/**
	 * Time of the last first Back press. Because it starts at 0, the first press always shows the
	 * toast.
	 */
	private long exitTime = 0;
	public static RadioButton main_tab_face, main_tab_enviroment, main_tab_urine, main_tab_blood;
	private showShopCountReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = (AppContext) getApplication();
		// Registers the receiver before the views are looked up; onDestroy pairs this with
		// unregisterReceiver.
		init();
		initView();
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("首页");
		iv_personset = (ImageView) findViewById(R.id.iv_main_personset);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		ll_home = (LinearLayout) findViewById(R.id.ll_home);
		ll_shopcar = (LinearLayout) findViewById(R.id.ll_shopcar);
		ll_directory = (LinearLayout) findViewById(R.id.ll_directory);
		ll_my = (LinearLayout) findViewById(R.id.ll_my);
		iv_home = (ImageView) findViewById(R.id.iv_home);
		iv_shopcar = (ImageView) findViewById(R.id.iv_shopcar);
		iv_directory = (ImageView) findViewById(R.id.iv_directory);
		iv_my = (ImageView) findViewById(R.id.iv_my);
		tv_home = (TextView) findViewById(R.id.tv_home);
		tv_shopcar = (TextView) findViewById(R.id.tv_shopcar);
		tv_directory = (TextView) findViewById(R.id.tv_directory);
		tv_my = (TextView) findViewById(R.id.tv_my);
		tv_shop_count = (TextView) findViewById(R.id.tv_shopcar_count);
		iv_personset.setOnClickListener(this);
		ll_home.setOnClickListener(this);
		ll_shopcar.setOnClickListener(this);
		ll_directory.setOnClickListener(this);
		ll_my.setOnClickListener(this);
		ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
		fragmentList.add(new HomeFragment());
		fragmentList.add(new ShopcarFragment());
		fragmentList.add(new DirectoryFragment());
		fragmentList.add(new MyFragment());
		FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), fragmentList);
		viewPager.setAdapter(adapter);
		// currentPageIndex is still 0 here, so the home page shows first. The page listener is not
		// attached yet, so this call does not go through onClick.
		viewPager.setCurrentItem(currentPageIndex);
		// A limit equal to the page count keeps all four fragments alive while the user swipes
		// between tabs.
		viewPager.setOffscreenPageLimit(fragmentList.size());
		addListener();
		initMenu();
	}

	private void init() {
		receiver = new showShopCountReceiver();
		// Only broadcasts sent with exactly this action string reach the badge receiver.
		IntentFilter filter = new IntentFilter("com.soldavel.showshopcount");
		registerReceiver(receiver, filter);
	}

	private void initMenu() {
		View mMenu = View.inflate(this, R.layout.activity_personal_set, null);
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// The menu takes three quarters of Xmetrics. The multiply runs first in integer math, so
		// 1080 becomes 3240 / 4 = 810.
		menu.setBehindWidth(context.Xmetrics * 3 / 4);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setTouchModeAbove(2);
		menu.setMenu(mMenu);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_main_personset:
			menu.toggle();
			break;
		case R.id.ll_home:
			setHome();
			tv_title.setText("首页");
			viewPager.setCurrentItem(TAB_HOME);
			break;
		case R.id.ll_shopcar:
			tv_title.setText("购物车");
			setShopcar();
			viewPager.setCurrentItem(TAB_SHOPCAR);
			break;
		case R.id.ll_directory:
			tv_title.setText("通讯录");
			setDirectory();
			viewPager.setCurrentItem(TAB_DIRECTORY);
			break;
		case R.id.ll_my:
			tv_title.setText("我的");
			setMy();
			viewPager.setCurrentItem(TAB_MY);
			break;
		default:
			break;
		}
	}

	/**
	 * Each of the four tab setters gives exactly one tab the pressed icon and the display color,
	 * and resets the other three to normal.
	 */
	private void setHome() {
		iv_home.setImageDrawable(getResources().getDrawable(R.drawable.home_pressed));
		iv_shopcar.setImageDrawable(getResources().getDrawable(R.drawable.shopcar_normal));
		iv_directory.setImageDrawable(getResources().getDrawable(R.drawable.directory_normal));
		iv_my.setImageDrawable(getResources().getDrawable(R.drawable.my_normal));
		tv_home.setTextColor(getResources().getColor(R.color.main_display_color));
		tv_directory.setTextColor(getResources().getColor(R.color.main_nomal_color));
		tv_shopcar.setTextColor(getResources().getColor(R.color.main_nomal_color));
		tv_my.setTextColor(getResources().getColor(R.color.main_nomal_color));
	}

	private void setShopcar() {
		iv_home.setImageDrawable(getResources().getDrawable(R.drawable.home_normal));
		iv_shopcar.setImageDrawable(getResources().getDrawable(R.drawable.shopcar_pressed));
		iv_directory.setImageDrawable(getResources().getDrawable(R.drawable.directory_normal));
		iv_my.setImageDrawable(getResources().getDrawable(R.drawable.my_normal));
		tv_home.setTextColor(getResources().getColor(R.color.main_nomal_color));
		tv_directory.setTextColor(getResources().getColor(R.color.main_nomal_color));
		tv_shopcar.setTextColor(getResources().getColor(R.color.main_display_color));
		tv_my.setTextColor(getResources().getColor(R.color.main_nomal_color));
	}

	private void setDirectory() {
		iv_home.setImageDrawable(getResources().getDrawable(R.drawable.home_normal));
		iv_shopcar.setImageDrawable(getResources().getDrawable(R.drawable.shopcar_normal));
		iv_directory.setImageDrawable(getResources().getDrawable(R.drawable.directory_pressed));
		iv_my.setImageDrawable(getResources().getDrawable(R.drawable.my_normal));
		tv_home.setTextColor(getResources().getColor(R.color.main_nomal_color));
		tv_directory.setTextColor(getResources().getColor(R.color.main_display_color));
		tv_shopcar.setTextColor(getResources().getColor(R.color.main_nomal_color));
		tv_my.setTextColor(getResources().getColor(R.color.main_nomal_color));
	}

	private void setMy() {
		iv_home.setImageDrawable(getResources().getDrawable(R.drawable.home_normal));
		iv_shopcar.setImageDrawable(getResources().getDrawable(R.drawable.shopcar_normal));
		iv_directory.setImageDrawable(getResources().getDrawable(R.drawable.directory_normal));
		iv_my.setImageDrawable(getResources().getDrawable(R.drawable.my_pressed));
		tv_home.setTextColor(getResources().getColor(R.color.main_nomal_color));
		tv_directory.setTextColor(getResources().getColor(R.color.main_nomal_color));
		tv_shopcar.setTextColor(getResources().getColor(R.color.main_nomal_color));
		tv_my.setTextColor(getResources().getColor(R.color.main_display_color));
	}

	private void addListener() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {// ViewPager选择的页面
				currentPageIndex = position;
				// The position indexes a four-element array, so adding a fifth fragment without
				// extending this array would throw ArrayIndexOutOfBoundsException.
				onClick(new View[] { ll_home, ll_shopcar, ll_directory, ll_my }[position]);
			}

			@Override
			public void onPageScrolled(int arg0, float positionOffset, int positionOffsetPixels) {// 在页面滚动时调用
			}

			@Override
			public void onPageScrollStateChanged(int state) {// 当页面状态改变时调用
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in init so the receiver is not left registered after the
		// activity is destroyed.
		unregisterReceiver(receiver);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 双击按钮退出应用
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The window is 2000 ms. A second press 1500 ms after the first exits, while one at
			// 2500 ms shows the toast again and restarts the window.
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				System.exit(0);
			}
			// Only ACTION_DOWN is counted, so one press is counted once. Returning without calling
			// super keeps Back from doing its default action.
			return false;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	class showShopCountReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The count arrives as a string. Exactly "0" hides the badge, and any other value is
			// shown as it is.
			String count = intent.getStringExtra("count");
			if (count.equals("0")) {
				tv_shop_count.setVisibility(View.GONE);
			} else {
				tv_shop_count.setVisibility(View.VISIBLE);
				tv_shop_count.setText(count);
			}
		}
	}
}
