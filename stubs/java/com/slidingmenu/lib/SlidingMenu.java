/*
 * Stand-in for the SlidingMenu side-menu library (com.slidingmenu.lib), which no package
 * registry serves. A small working stand-in written for this project, not the original
 * library: only the members MainActivity calls; toggle() opens and closes at once (no
 * animation, no dragging). Open: the menu (child 0) is VISIBLE, the content (child 1) is
 * moved right by the behind width (translationX) with the shadow at its left edge.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int SLIDING_CONTENT = 1;
	private View mMenu, mContent;
	private Drawable mShadow;
	private int mShadowWidth, mBehindOffset, mBehindWidth;

	public SlidingMenu(Activity activity) {
		super(activity);
	}

	/**
	 * Ignored: the menu always opens left, while the library also offers a right menu.
	 */
	public void setMode(int mode) {
	}

	public void setShadowWidthRes(int res) {
		mShadowWidth = getResources().getDimensionPixelSize(res);
	}

	public void setShadowDrawable(int res) {
		mShadow = getResources().getDrawable(res);
	}

	public void setBehindOffsetRes(int res) {
		mBehindOffset = getResources().getDimensionPixelSize(res);
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
	}

	/**
	 * Ignored; the library fades the menu by this degree.
	 */
	public void setFadeDegree(float degree) {
	}

	public void setTouchModeAbove(int mode) {
	}

	/** 把activity的内容放到自己上层，自己放进android.R.id.content */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		mContent = content.getChildAt(0);
		content.removeView(mContent);
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		mMenu = menu;
		mMenu.setVisibility(GONE);
		addView(mMenu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void toggle() {
		boolean open = mMenu.getVisibility() != VISIBLE;
		int width = 0;
		if (open) {
			width = mBehindWidth;
			if (width <= 0) {
				int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
				width = w - mBehindOffset;
			}
			mMenu.getLayoutParams().width = width;
		}
		mMenu.setVisibility(open ? VISIBLE : GONE);
		mContent.setTranslationX(width);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int left = (int) mContent.getTranslationX();
		if (left > 0 && mShadow != null) {
			mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadow.draw(canvas);
		}
	}
}
