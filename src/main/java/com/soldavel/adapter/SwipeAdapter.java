/*
 * Binds a list of Friends to rows made of two parts. The left part shows name and phone at full
 * width, and the right part is rightWidth pixels wide and sits past the row's right edge. The
 * right part becomes visible only when the row view is scrolled horizontally by that width.
 * getView scrolls every row back to zero so that recycled rows start closed. A tap on the right
 * part goes to the listener registered through setOnRightItemClickListener, along with the row
 * position. dataChange replaces the whole list and asks the list view to redraw.
 */
package com.soldavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldavel.R;
import com.soldavel.entity.Friends;

import java.util.List;

/**
 * 推荐好友列表（左滑显示删除）
 */
public class SwipeAdapter extends BaseAdapter {
	private Context context;
	private List<Friends> dataList;
	/**
	 * Width in pixels of the right part of each row. The right part is fully shown only when the
	 * row is scrolled by this same amount.
	 */
	private int rightWidth;
	private onRightItemClickListener listener;

	public SwipeAdapter(Context context, List<Friends> dataList, int rightWidth) {
		this.context = context;
		this.dataList = dataList;
		this.rightWidth = rightWidth;
	}

	public void dataChange(List<Friends> dataList) {
		this.dataList = dataList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can exist before data arrives. getItem and
		// getView still need a non-null list.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an item's id changes when items before it are added or
		// removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated and looked up once per new row. Recycled rows reuse the holder stored
		// in their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
			holder = new ViewHolder();
			holder.left = convertView.findViewById(R.id.item_left);
			holder.right = convertView.findViewById(R.id.item_right);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.phone = (TextView) convertView.findViewById(R.id.tv_phone);
			// 左边占满列表宽度，右边（删除）宽rightWidth在屏幕外，左滑时露出
			holder.left.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
			holder.right.getLayoutParams().width = rightWidth;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 复用的行先收回
		convertView.scrollTo(0, 0);
		Friends f = dataList.get(position);
		holder.name.setText(f.getName());
		holder.phone.setText(f.getPhone());
		// A new listener is set on every bind because a recycled row now stands for a different
		// position. The listener field is read at click time, so a listener registered later still
		// receives the click.
		holder.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRightItemClick(v, position);
				}
			}
		});
		return convertView;
	}

	class ViewHolder {
		View left, right;
		TextView name, phone;
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Callback for a tap on a row's right part, with the tapped view and the row position.
	 */
	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}
}
