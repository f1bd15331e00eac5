/*
 * Wraps one dynamically registered BroadcastReceiver for Wi-Fi state, network state and supplicant
 * changes, forwarding them through the OnReceiveWifiState callback. Network-state changes become
 * (ssid, NetworkInfo) calls, and supplicant changes become (ssid, 1) calls. SSIDs come from
 * WifiManager.getConnectionInfo with quotes removed, and events whose SSID fails
 * MyApplication.isValidSSID are dropped. registerReceiver creates and registers the receiver once,
 * and unregisterReceiver releases it so it can be registered again.
 */
package com.landavia.winycam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiStateReceiver {
	private static final String LOG_TAG = WifiStateReceiver.class.getSimpleName();
	private WifiManager mWifiManager;
	private final Context mContext;
	private BroadcastReceiver mWifiStateChangedReceiver;
	private OnReceiveWifiState mOnReceiveWifiState;
	
	/**
	 * The int overload carries 1 for an authentication error, the only code sent from this class.
	 */
	public interface OnReceiveWifiState {
		void onReceiveWifiState(String ssid, NetworkInfo info);
		void onReceiveWifiState(String ssid, int err_code);
	}
	
	public WifiStateReceiver(Context context) {
		mContext = context;
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}
	
	public void registerReceiver() {
		if (mWifiStateChangedReceiver == null) {
			mWifiStateChangedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String strAction = intent.getAction();
					Log.d(LOG_TAG, "strAction : " + strAction);
				
					// Radio on/off changes are only logged; no callback is made for them.
					if (strAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
						// 와이파이 상태가 변함
						int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0); 
						Log.d(LOG_TAG, "Wifi State : " + state);
					} else if (strAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
						NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
						if (info.getType() == ConnectivityManager.TYPE_WIFI) {
							if (mOnReceiveWifiState != null) {
								// ssid check !!
								WifiInfo _info = mWifiManager.getConnectionInfo();
								String ssid=null;
								// When connection info is null, ssid stays null and the callback
								// still fires; the dialog ignores null SSIDs.
								if (_info!=null) {
									// check ssid
									ssid = _info.getSSID();
									// The SSID may arrive wrapped in double quotes; replace
									// removes every quote, so "\"Cam\"" becomes Cam.
									if (ssid!=null && ssid.startsWith("\"")) {
										ssid = ssid.replace("\"", "");
									}
									Log.d(LOG_TAG, "ssid " + ssid);
									if (!MyApplication.isValidSSID(ssid)) {
										return;
									}
								}
								mOnReceiveWifiState.onReceiveWifiState(ssid, info);
							}
						}
					} else if (strAction.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
						if (mOnReceiveWifiState != null) {
							int supl_error = -1;
							String ssid=null;
							WifiInfo _info;
							if (strAction.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
								// The SSID is looked up only when the error extra equals
								// ERROR_AUTHENTICATING; otherwise it stays null when the callback
								// below fires.
								supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
								if (supl_error==WifiManager.ERROR_AUTHENTICATING)
								{
									_info = mWifiManager.getConnectionInfo();
									if (mWifiManager.getConnectionInfo()!=null) {
										ssid = _info.getSSID();
										if (ssid!=null && ssid.startsWith("\"")) {
											ssid = ssid.replace("\"", "");
										}
										Log.d(LOG_TAG, "ssid " + ssid);
										if (!MyApplication.isValidSSID(ssid)) {
											return;
										}
									}
								}
								// 1: 인증 오류
								mOnReceiveWifiState.onReceiveWifiState(ssid, 1);
							}
						}	
					}
				}
			};
		
			IntentFilter receiverFilter = new IntentFilter();
			receiverFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			receiverFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			receiverFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			// Registered on the context passed to the constructor, which must also be used to
			// unregister.
			mContext.registerReceiver(mWifiStateChangedReceiver, receiverFilter);
		}
	}
	
	public void unregisterReceiver() {
		// The null check makes repeated calls harmless, and resetting the field lets
		// registerReceiver build a fresh receiver.
		if (mWifiStateChangedReceiver != null) {
			mContext.unregisterReceiver(mWifiStateChangedReceiver);
			mWifiStateChangedReceiver = null;
		}
	}
	
	public void setOnReceiveWifiState(OnReceiveWifiState onReceiveWifiState) {
		this.mOnReceiveWifiState = onReceiveWifiState;
	}
}
