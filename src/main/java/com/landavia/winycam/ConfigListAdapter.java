package com.landavia.winycam;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.blaupunkt.dashcam.R;

import java.util.ArrayList;

/*
 * Rows of one settings column. The selected row is highlighted; in a column of choices
 * (checkMark true) it also carries a check mark. A row that is not enabled is greyed and takes no
 * click. Like the other adapters, callers refresh the view themselves.
 */
public class ConfigListAdapter extends BaseAdapter {
	public static class Item {
		String text;
		boolean enabled;

		public Item(String text) {
			this(text, true);
		}

		public Item(String text, boolean enabled) {
			this.text = text;
			this.enabled = enabled;
		}
	}

	private final Context mContext;
	private final boolean mCheckMark;
	private final ArrayList<Item> mList = new ArrayList<Item>();
	private int mSelectedIdx = -1;

	public ConfigListAdapter(Context context, boolean checkMark) {
		mContext = context;
		mCheckMark = checkMark;
	}

	public void add(Item item) {
		mList.add(item);
	}

	public void clear() {
		mList.clear();
	}

	/** -1 selects no row. */
	public void select(int index) {
		mSelectedIdx = index;
		notifyDataSetChanged();
	}

	public int getSelectedIdx() {
		return mSelectedIdx;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return mList.get(position).enabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_config_list, parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
		Item item = mList.get(position);
		boolean selected = position == mSelectedIdx;
		tv.setText((mCheckMark && selected ? "\u2713 " : "") + item.text);
		tv.setTextColor(item.enabled ? Color.BLACK : Color.GRAY);
		convertView.setBackgroundColor(selected ? 0xFFBBDEFB : Color.TRANSPARENT);
		return convertView;
	}
}
