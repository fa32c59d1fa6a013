/*
 * Handles all row swiping in dispatchTouchEvent. downRow is the row under the finger at press,
 * openRow is the row left open, and mode stays NONE until a drag is classed as SWIPE or OTHER. A
 * swipe scrolls downRow by rightViewWidth to show its right part, or back to zero. The width comes
 * from the right_width attribute and is 0 when the attribute is absent. Rows must place their
 * right part past their right edge, as SwipeAdapter does.
 */
package com.soldavel.constant;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.soldavel.R;

/**
 * 行可左滑的ListView：左滑一行露出右边宽right_width的部分（删除），右滑或点别处收回
 */
public class SwipeListView extends ListView {
	/**
	 * Gesture states. NONE is not yet decided, SWIPE is horizontal and owned by this code, and
	 * OTHER leaves the gesture to ListView.
	 */
	private static final int NONE = 0, SWIPE = 1, OTHER = 2;
	private int rightViewWidth;
	/**
	 * Distance a finger must move before a drag counts as horizontal or vertical.
	 */
	private int touchSlop;
	private float downX, downY;
	private int mode;
	private View downRow;// 按下的行
	private View openRow;// 已滑开的行

	public SwipeListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.swipelistviewstyle);
		rightViewWidth = a.getDimensionPixelSize(R.styleable.swipelistviewstyle_right_width, 0);
		a.recycle();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getRightViewWidth() {
		return rightViewWidth;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float x = ev.getX(), y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			mode = NONE;
			// pointToPosition returns an adapter position, while getChildAt needs a visible index.
			// For example, position 12 with first visible 10 gives child 2.
			int pos = pointToPosition((int) x, (int) y);
			downRow = pos == INVALID_POSITION ? null : getChildAt(pos - getFirstVisiblePosition());
			// 点在别处（不是已滑开行的右边部分）就收回
			if (openRow != null && (openRow != downRow || x < openRow.getRight() - rightViewWidth)) {
				// Only a press on the open row's right part keeps it open. For example, with the
				// row's right at 1080 and a width of 200, x ≥ 880 keeps it open.
				openRow.scrollTo(0, 0);
				openRow = null;
			}
			if (downRow != null && getParent() != null) {
				// 横滑归本列表，不让外层ViewPager翻页
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = x - downX, dy = y - downY;
			// A swipe needs horizontal movement beyond touchSlop and more than twice the vertical
			// movement. dx -40 with dy 15 swipes, but dx -40 with dy 25 does not, since 40 < 50.
			if (mode == NONE && downRow != null && Math.abs(dx) > touchSlop && Math.abs(dx) > 2 * Math.abs(dy)) {
				mode = SWIPE;
				// 取消列表自己的点击、长按和滚动
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			} else if (mode == NONE && Math.abs(dy) > touchSlop) {
				mode = OTHER;
			}
			if (mode == SWIPE) {
				// The row snaps fully open or fully closed depending on the drag direction, with
				// no positions in between.
				if (dx < 0) {
					downRow.scrollTo(rightViewWidth, 0);
					openRow = downRow;
				} else {
					downRow.scrollTo(0, 0);
					openRow = null;
				}
				// Swipe moves are consumed so the list does not scroll with them.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The up is consumed after a swipe, so no row click fires.
			if (mode == SWIPE) {
				mode = NONE;
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
