/*
 * Runs a Wi-Fi scan and hands the results to a listener through a broadcast receiver. Callers set
 * the listener, call registerReceiver, then startScan. On each scan-results broadcast the receiver
 * reads the current list and passes it on, or null when there is no manager. unregisterReceiver
 * drops the receiver for good, so an instance cannot be registered again afterwards.
 */
package com.landavia.winycam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiScanner
{
	private Context mContext;
	private WifiManager mWifiManager;
	private BroadcastReceiver mWifiScanReceiver;
	private OnScanComplete mOnScanComplete;

	public static interface OnScanComplete
	{
		void onScanComplete(List<ScanResult> scanResults);
	}

	public WifiScanner(Context context)
	{
		mContext = context;
		mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		mWifiScanReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				List<ScanResult> results = null;
				
				if(mWifiManager != null)
				{
					results = mWifiManager.getScanResults();
				}
				
				// Results that arrive before a listener is set are dropped.
				if(mOnScanComplete != null)
				{
					mOnScanComplete.onScanComplete(results);
				}
			}
		};
	}

	public void setOnScanComplete(OnScanComplete onScanComplete)
	{
		mOnScanComplete = onScanComplete;
	}

	public void registerReceiver()
	{
		mContext.registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	public void unregisterReceiver()
	{
		if(mWifiScanReceiver != null)
		{
			mContext.unregisterReceiver(mWifiScanReceiver);
			mWifiScanReceiver = null;
		}
	}

	/**
	 * True means the scan request was accepted; the results arrive later through the registered
	 * receiver.
	 */
	public boolean startScan()
	{
		if(mWifiManager == null)
		{
			return false;
		}

		return mWifiManager.startScan();
	}
}
