/*
 * Wraps the system Wi-Fi and connectivity managers to join, drop, forget and test networks,
 * chiefly the recorder access point whose SSID begins with the app's prefix. tryConnect builds a
 * configuration from a scan result and password, adds and saves it, then enables it. The new
 * network id is kept in mLatestNetworkId. Most methods return false, instead of throwing, when the
 * Wi-Fi manager could not be obtained.
 */
package com.landavia.winycam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class WifiConnector
{
	private static final String LOG_TAG = WifiConnector.class.getSimpleName();
	
	private WifiManager mWifiManager;
	private ConnectivityManager mCm;
	/**
	 * -1 is both the value before any attempt and what addNetwork returns on failure.
	 */
	private int mLatestNetworkId = -1;
	
	public static interface OnConnectResult
	{
		void onConnectResult(boolean success, WifiInfo info);
	}

	public WifiConnector(Context context)
	{
		mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		mCm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public WifiInfo getConnectionInfo()
	{
		if(mWifiManager != null)
		{
			return mWifiManager.getConnectionInfo();
		}
		return null;
	}
	
	/**
	 * Removes every double quote when the SSID starts with one, so "\"ABC\"" becomes ABC. An
	 * unquoted SSID is returned unchanged, and null info gives null.
	 */
	public String getConnectionSSID(WifiInfo info)
	{
		if(info == null)
		{
			return null;
		}
		
		String ssid = info.getSSID();
		if(ssid.startsWith("\""))
		{
			ssid = ssid.replace("\"", "");
		}
		
		return ssid;
	}
	
	public boolean isWifiEnabled()
	{
		if(mWifiManager == null)
		{
			return false;
		}
		return mWifiManager.isWifiEnabled();
	}
	
	public boolean setWifiEnabled(boolean b)
	{
		if(mWifiManager == null)
		{
			return false;
		}
		return mWifiManager.setWifiEnabled(b);
	}
	
	/**
	 * Turns Wi-Fi off and straight back on; only the result of the enable request is returned.
	 */
	public boolean resetWifi()
	{
		if(mWifiManager == null)
		{
			return false;
		}
		
		mWifiManager.setWifiEnabled(false);
		
		return mWifiManager.setWifiEnabled(true);
	}
	
	public boolean tryConnect(ScanResult target, String password)
	{
		if(mWifiManager != null)
		{
			WifiConfiguration wfc = new WifiConfiguration();
			// The SSID and, below, the password are wrapped in quotes so the configuration treats
			// them as plain text.
			wfc.SSID = "\"" + target.SSID + "\"";
			wfc.status = WifiConfiguration.Status.DISABLED;
			wfc.priority = 40;
			
			// Security settings come from the scan result's capabilities string, with WEP checked
			// before WPA. A network with neither is joined open, with no key.
			if(target.capabilities.contains("WEP"))
			{
				// WEP 64/128 bit
				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);				
				wfc.wepKeys[0] = "\"" + password + "\"";
			}
			else if(target.capabilities.contains("WPA"))
			{
				// WPA pre-shared key
				wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				wfc.preSharedKey = "\"" + password + "\"";
			}
			else
			{
				wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			}
			
			// On success the configuration is saved. enableNetwork with true then disables every
			// other configured network, so the device tries only this one. A true result means the
			// request was accepted, not that the link is up.
			mLatestNetworkId = mWifiManager.addNetwork(wfc);
			if(mLatestNetworkId != -1)
			{
				mWifiManager.saveConfiguration();
				if(mWifiManager.enableNetwork(mLatestNetworkId, true))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Disables saved networks with the prefix before disconnecting, so the device does not rejoin
	 * them on its own after the drop.
	 */
	public void disConnectValidSSID()
	{
		disableNetworkStartsWith(MyApplication.SSID);
		disconnect();
	}
	
	public boolean disconnect()
	{
		if(mWifiManager == null)
		{
			return false;
		}
		return mWifiManager.disconnect();
	}
	
	public boolean disableNetwork(int netId)
	{
		return mWifiManager.disableNetwork(netId);
	}
	
	/**
	 * Disables, without removing, every configured network whose stored SSID, with all quotes
	 * removed, starts with prefix.
	 * Returns false only when there is no manager or no configured list.
	 */
	public boolean disableNetworkStartsWith(String prefix)
	{
		if(mWifiManager != null)
		{
			List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
			if(list == null)
			{
				return false;
			}
			for(WifiConfiguration config : list)
			{
				if(config.SSID != null)
				{
					if(config.SSID.replaceAll("\"", "").startsWith(prefix))
					{
						mWifiManager.disableNetwork(config.networkId);
					}
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Like disableNetworkStartsWith, but each match is also removed, and the configuration is saved
	 * once after the loop.
	 */
	public boolean removeNetworkStartsWith(String prefix)
	{
		if(mWifiManager != null)
		{
			List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
			if(list == null)
			{
				return false;
			}
			
			for(WifiConfiguration config : list)
			{
				if(config.SSID != null)
				{
					if(config.SSID.replaceAll("\"", "").startsWith(prefix))
					{
						mWifiManager.disableNetwork(config.networkId);
						mWifiManager.removeNetwork(config.networkId);
					}
				}
			}
			
			mWifiManager.saveConfiguration();
			return true;
		}
		
		return false;
	}
	
	/**
	 * True only when the Wi-Fi network reports connected and the current SSID, with all quotes
	 * removed, begins with the app prefix.
	 */
	public boolean isValidConnected()
	{
		if((mCm == null) || (mWifiManager == null))
		{
			return false;
		}
		
		WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
		String connectedSSID = connectionInfo.getSSID();
		
		if(((mCm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) && 
		   (mCm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())))
		{
			Log.d(LOG_TAG, "connected to WIFI :" + connectedSSID);
			
			connectedSSID = connectedSSID.replaceAll("\"", "");
			
			if(connectedSSID.startsWith(MyApplication.SSID))
			{
				return true;
			}
		}
		
		return false;
	}
}
