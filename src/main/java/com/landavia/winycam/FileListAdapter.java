/*
 * Backs a list view with an in-memory list of Item records, each shown as a row with a check box
 * and a name. Callers fill it with add and clear, may reorder it with sortDESC, and then refresh
 * the list view themselves, because none of these methods call notifyDataSetChanged.
 */
package com.landavia.winycam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.blaupunkt.dashcam.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.co.greenia.widget.ImageCheckBox;

public class FileListAdapter extends BaseAdapter
{
	/**
	 * Row record; this adapter reads only name and check, and callers carry the path fields and
	 * type for their own use.
	 */
	public static class Item
	{
		public enum Type { N, E, P }
		
		String name;
		String path;
		String ftp_path;
		
		boolean check;
		Type type;
	}
	
	private Context mContext;	
	private ArrayList<Item> mArrList;
	
	public FileListAdapter(Context context)
	{
		mContext = context;
		mArrList = new ArrayList<Item>();
	}
	
	public void add(Item item)
	{
		mArrList.add(item);
	}
	
	public void clear()
	{
		mArrList.clear();
	}
	
	/**
	 * Sorts by name in reverse order by negating compareTo, so "b" comes before "a"; an item with
	 * a null name makes the sort throw NullPointerException.
	 */
	public void sortDESC()
	{
		Collections.sort(mArrList, new Comparator<Item>()
		{
			@Override
			public int compare(Item lhs, Item rhs)
			{
				return -lhs.name.compareTo(rhs.name);
			}
		});
	}

	@Override
	public int getCount()
	{
		return mArrList.size();
	}

	@Override
	public Object getItem(int position)
	{
		// An out-of-range position prints the stack trace and returns null instead of throwing.
		Object object;
		
		try
		{
			object = mArrList.get(position);
		}
		catch(IndexOutOfBoundsException e)
		{
			e.printStackTrace();
			object = null;
		}
		
		return object;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder;
		
		// Rows are recycled: a new row is inflated only when no old one is passed in, and its view
		// lookups are cached in the Holder tag so reused rows skip findViewById.
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_vod_list, parent, false);
			
			holder = new Holder();
			holder.cbCheck = (ImageCheckBox)convertView.findViewById(R.id.cb_check);
			holder.tvName = (TextView)convertView.findViewById(R.id.tv_name);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder)convertView.getTag();
		}
		
		// A position past the end leaves the recycled row showing its old content.
		if(position < mArrList.size())
		{
			Item item = mArrList.get(position);
			
			holder.cbCheck.setCheck(item.check);
			holder.tvName.setText(item.name);
		}

		return convertView;
	}
	
	private class Holder
	{
		public ImageCheckBox cbCheck;
		public TextView tvName;
	}
}
