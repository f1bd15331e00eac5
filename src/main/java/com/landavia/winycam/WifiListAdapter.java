/*
 * Supplies rows with an SSID and an optional description for a Wi-Fi list. Items are kept in its
 * own list rather than in ArrayAdapter's storage. add, clear, getCount and getItem are overridden
 * to use that list, and none of them calls notifyDataSetChanged, so callers refresh the view
 * themselves.
 */
package com.landavia.winycam;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.blaupunkt.dashcam.R;

import java.util.ArrayList;

public class WifiListAdapter extends ArrayAdapter<WifiListAdapter.Item>
{
	public static class Item
	{
		public String mSSID;
		public String mDescription;
		public ScanResult mScanResult;
		
		public Item()
		{
		}
		
		/**
		 * Starts with an empty description, so the row for this item hides its description line.
		 */
		public Item(String ssid, ScanResult scan_result)
		{
			mSSID = ssid;
			mDescription = "";
			mScanResult = scan_result;
		}
	}
	
	/**
	 * Row layout used both by the base constructor and by getView.
	 */
	private static int mResource = R.layout.item_wifi_list;
	
	private Context mContext;
	private ArrayList<Item> mList;
	
	public WifiListAdapter(Context context)
	{
		super(context, mResource);
		mContext = context;
		mList = new ArrayList<Item>();
	}
	
	@Override
	public void add(Item item)
	{
		mList.add(item);
	}
	
	@Override
	public void clear()
	{
		mList.clear();
	}

	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public Item getItem(int position)
	{
		// An out-of-range position throws IndexOutOfBoundsException; FileListAdapter returns null
		// in that case.
		return mList.get(position);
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
		
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(mResource, parent, false);
			
			holder = new Holder();
			holder.tvText = (TextView)convertView.findViewById(R.id.tv_name);
			holder.tvDescription = (TextView)convertView.findViewById(R.id.tv_description);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder)convertView.getTag();
		}
		
		Item item = mList.get(position); 

		holder.tvText.setText(item.mSSID);
		
		// A null or empty description clears the text and sets the view to GONE so the row
		// shrinks. Otherwise the description is shown, and setting VISIBLE also undoes GONE left
		// on a recycled row.
		if(item.mDescription == null || item.mDescription.length() == 0)
		{
			holder.tvDescription.setText("");
			holder.tvDescription.setVisibility(View.GONE);
		}
		else
		{
			holder.tvDescription.setText(item.mDescription);
			holder.tvDescription.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	private class Holder
	{
		public TextView tvText;
		public TextView tvDescription;
	}
}
