/*
 * Feeds a FragmentPagerAdapter from a list the caller builds, so page i is fragmentList.get(i) and
 * the page count follows the list size.
 */
package com.soldavel.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 首页四个标签页的适配器
 */
public class FragmentAdapter extends FragmentPagerAdapter {
	/**
	 * This holds the caller's list itself, so changes to it show up here. Pages beyond its size
	 * throw on lookup.
	 */
	private ArrayList<Fragment> fragmentList;

	public FragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
		super(fm);
		this.fragmentList = fragmentList;
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentList.size();
	}
}
