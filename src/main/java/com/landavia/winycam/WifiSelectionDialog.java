/*
 * Shows a Wi-Fi picker that calls startScan once a second on a background thread until the first
 * scan result arrives, then keeps only SSIDs that pass MyApplication.isValidSSID. With no match it
 * dismisses with a toast; with exactly one it connects automatically using the stored
 * "WIFI_PASSWORD" preference; with several it reveals the list so the user can pick.
 * WifiStateReceiver broadcasts then rewrite each row's status text and, on CONNECTED, hand the
 * SSID to the OnClickBtnNext listener. onCreate must run before scan callbacks or dismiss, since
 * both use the views and the thread it creates.
 */
package com.landavia.winycam;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.blaupunkt.dashcam.R;

import java.util.List;

import kr.co.greenia.widget.SimpleToast;

public class WifiSelectionDialog extends Dialog
	implements WifiScanner.OnScanComplete, AdapterView.OnItemClickListener, WifiStateReceiver.OnReceiveWifiState, View.OnClickListener {
	/**
	 * Called on a CONNECTED broadcast for a valid SSID, with the SSID already stripped of
	 * surrounding quotes by WifiStateReceiver.
	 */
	public interface OnClickBtnNext {
		public void onClickBtnNext(WifiSelectionDialog  dialog, String ssid);
		
	}

	private Context mContext;
	private Resources mResources;
	private TextView mTxtNotice;
	private WifiScanner mWifiScanner;
	private WifiStateReceiver mWifiStateReceiver;
	private WifiConnector mWifiConnector;
	/**
	 * Must be set before a connection can complete, because onReceiveWifiState calls it without a
	 * null check.
	 */
	private OnClickBtnNext mOnClickBtnNext;
	/**
	 * Set only when a scan leaves exactly one valid network; while it is null, onScanComplete
	 * shows the list instead of connecting.
	 */
	private ScanResult mScanResult;
	private SimpleToast mToast;

	/**
	 * Written to the "WIFI_PASSWORD" preference whenever that preference reads as empty, which is
	 * also what getStringPreference returns for a missing key.
	 */
	static final String WIFI_DEFALT_PASSWORD = "00000000";

	public void setOnClickBtnNext(OnClickBtnNext onClickBtnNext) { 
		mOnClickBtnNext = onClickBtnNext; 
	}
	
    /**
     * Scans arrive asynchronously through onScanComplete; this loop only keeps requesting them
     * until quit is called.
     */
    private class WifiScanStartThread extends Thread {
		boolean quit = false;
		public void run() {
			while (!quit) {
				mWifiScanner.startScan();
				Log.d(LOG_TAG, "startScan");
				
				try {
					Thread.sleep(1000); //밀리초로 1초
				} catch (InterruptedException e) {
					Log.d(LOG_TAG, "startScan InterruptedException");
					e.printStackTrace();
				}
			}
		}	
		/**
		 * interrupt wakes the one-second sleep so the loop re-checks the flag at once rather than
		 * starting one more scan after a full second.
		 */
		public void quit() {
			quit = true;
			this.interrupt();
		}
	}

	/**
	 * Only creates the helpers; receivers are registered later, the scan receiver in onCreate and
	 * the state receiver after the first scan result.
	 */
	public WifiSelectionDialog(Context context) {
		super(context);
		
		mContext = context;
		mResources = context.getResources();
		mWifiScanner = new WifiScanner(mContext);
		mWifiConnector = new WifiConnector(mContext);
		mWifiStateReceiver = new WifiStateReceiver(mContext);
		mToast = SimpleToast.getInstance(mContext);

		setTitle(mResources.getString(R.string.wf_dlg_wifi_title));
	}

	private WifiScanStartThread mWifiScanStartThread;
	private TextView mTxtTry;
	
	//List Adapter .............................................
	private ListView mLvWifi;
	private Button mBtnNext;
	private WifiListAdapter mLvWifiAdapter;
	
	private static final String LOG_TAG = WifiSelectionDialog.class.getSimpleName();
	@Override
	public void onScanComplete(List<ScanResult> results) {
		if (results == null) return;
		Log.d(LOG_TAG, "onScanComplete() getCount=" + mLvWifiAdapter.getCount());

		// 이전 목록이 있는 경우 이전 목록 스레드는 정지 시킨다.
		if(mLvWifiAdapter.getCount() > 0) {
			mWifiScanStartThread.quit();  
		}
		
		// 이전 목록을 지운다.
		mLvWifiAdapter.clear();	
		mScanResult = null;
		for(ScanResult sr : results) {
			if (MyApplication.isValidSSID(sr.SSID)) {
				WifiListAdapter.Item item = new WifiListAdapter.Item(sr.SSID, sr);
				mLvWifiAdapter.add(item);
				
				Log.d(LOG_TAG, "onScanComplete() " + sr.SSID);
			}
		}
		// 목록을 얻었기 때문에 스레드를 정지 시킨다.
		mWifiScanStartThread.quit();
		mLvWifiAdapter.notifyDataSetChanged();
		
		// The state callback walks the adapter rows, so it is registered only after the first list
		// exists; later calls are no-ops because registerReceiver checks its field.
		mWifiStateReceiver.registerReceiver();
		
		// if there is not valid SSID, then dismiss this dialog.
		if(mLvWifiAdapter.getCount() == 0) { 
			dismiss();
			mToast.showToast(mResources.getString(R.string.wf_connect_fail));
			return;
		}
		else if (mLvWifiAdapter.getCount() == 1)
		{
			mScanResult = mLvWifiAdapter.getItem(0).mScanResult;
		}
		
		Log.d(LOG_TAG, "onScanComplete() getCount =" + mLvWifiAdapter.getCount() + " mScanResult =" + mScanResult);
		
		if (mScanResult != null) {
			// 저장된 패스워드가 없으면 기본 패스워드를 저장한다.
			if ("".equals(WinySingleton.getInstance().getStringPreference(MyApplication.KEY_WIFI_PASSWORD))) {
				WinySingleton.getInstance().putStringPreference(MyApplication.KEY_WIFI_PASSWORD, WIFI_DEFALT_PASSWORD);
			}
			if (!mWifiConnector.tryConnect(mScanResult, WinySingleton.getInstance().getStringPreference(MyApplication.KEY_WIFI_PASSWORD))) {
				mToast.showToast(mResources.getString(R.string.wf_connect_fail));
			}
		}
		else {
			mTxtNotice.setVisibility(View.VISIBLE);	
			mTxtTry.setVisibility(View.INVISIBLE);
			mLvWifi.setVisibility(View.VISIBLE);
			mBtnNext.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Marks the row as authenticating before tryConnect so progress shows right away; later state
	 * broadcasts overwrite this text.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		WifiListAdapter.Item item = mLvWifiAdapter.getItem(position);
		if ("".equals(WinySingleton.getInstance().getStringPreference(MyApplication.KEY_WIFI_PASSWORD))) {
			WinySingleton.getInstance().putStringPreference(MyApplication.KEY_WIFI_PASSWORD, WIFI_DEFALT_PASSWORD);
		}
		item.mDescription = mResources.getString(R.string.wf_status_Authenticating);
		mLvWifiAdapter.notifyDataSetChanged();
		if (! mWifiConnector.tryConnect(item.mScanResult, WinySingleton.getInstance().getStringPreference(MyApplication.KEY_WIFI_PASSWORD))) {
			mToast.showToast(mResources.getString(R.string.wf_connect_fail));
		}
	}
	
	/**
	 * Empty, null and "<unknown ssid>" names are ignored; a connected SSID that fails isValidSSID
	 * is disconnected through the connector instead of updating rows.
	 */
	@Override
	public void onReceiveWifiState(String ssid, NetworkInfo info) {
		if (info == null) return;
		if (ssid == null) return;
		if (ssid.length() == 0) return;
		if (ssid.equals("<unknown ssid>")) return;
		if (!MyApplication.isValidSSID(ssid)) {
			mWifiConnector.disConnectValidSSID();
			return;
		}
		else {
			NetworkInfo.State state = info.getState();
			
			// item이 갱신될 때의 처리
			int count = mLvWifiAdapter.getCount();
			// The matching row shows the current state; on CONNECTED every other row is cleared,
			// so only one row reads as connected.
			for(int i = 0; i < count; i++) {
				WifiListAdapter.Item item = mLvWifiAdapter.getItem(i);
				Log.d(LOG_TAG, "ScanResult SSID:" + item.mScanResult.SSID + ",ssid:"+ ssid + " state:" + state);
				if (item.mScanResult.SSID.equals(ssid)) {
					switch (state) {
					case CONNECTED :
						item.mDescription = mResources.getString(R.string.wf_status_connected);
						break;
					case CONNECTING :
						item.mDescription = mResources.getString(R.string.wf_status_connecting);
						break;
					case DISCONNECTED :
						item.mDescription = mResources.getString(R.string.wf_status_disconnected);
						break;
					case DISCONNECTING :
						item.mDescription = mResources.getString(R.string.wf_status_disconnecting);
						break;
					case SUSPENDED :
						item.mDescription = mResources.getString(R.string.wf_status_suspended);
						break;
					case UNKNOWN :
						item.mDescription = mResources.getString(R.string.wf_status_unknown);
						break;
					}
				} else {
					if (state == NetworkInfo.State.CONNECTED) {
						item.mDescription = "";
					}
				}
			}
			mLvWifiAdapter.notifyDataSetChanged();
	
			switch (state) {
			case CONNECTED :
				Log.d(LOG_TAG, "onReceiveWifiState()" + ssid + " CONNECTED");
				mOnClickBtnNext.onClickBtnNext(this, ssid);
				break;
			case CONNECTING :
				Log.d(LOG_TAG, "onReceiveWifiState()" + ssid + " CONNECTING");
				break;
			case DISCONNECTED :
				Log.d(LOG_TAG, "onReceiveWifiState()" + ssid + " DISCONNECTED");
				break;
			default :
				Log.d(LOG_TAG, "default state:" + state);
				break;
			}
		}
	} 
	
	/**
	 * The list and Next button start invisible and are revealed only when a scan finds several
	 * valid networks.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_wifi_list); // dlg_wifi_list.xml은 layout 파일 이름 입니다.

		mLvWifi = (ListView) findViewById(R.id.lv_wifi);
		mLvWifi.setOnItemClickListener(this);
		mLvWifi.setVisibility(View.INVISIBLE);
		
		mLvWifiAdapter = new WifiListAdapter(mContext);
		mLvWifi.setAdapter(mLvWifiAdapter);
			
		mBtnNext = (Button)findViewById(R.id.btn_next);
		mBtnNext.setOnClickListener(this);
		mBtnNext.setVisibility(View.INVISIBLE);

		mTxtTry = (TextView)findViewById(R.id.txt_try);
		mTxtNotice = (TextView)findViewById(R.id.txt_notice);
		
		// access display metrics
		float density = mContext.getResources().getDisplayMetrics().density;
		// set the width and height 
		this.getWindow().setLayout((int) (350.0F * density), (int) (300.0F * density));
		
		mWifiScanner.setOnScanComplete(this);
		mWifiScanner.registerReceiver();
		
		// Started after the scan listener and receiver are in place so the first scan result is
		// not missed.
		mWifiScanStartThread = new WifiScanStartThread();
		mWifiScanStartThread.start();

		mWifiStateReceiver.setOnReceiveWifiState(this);
		
		mTxtNotice.setVisibility(View.INVISIBLE);
	}

	@Override
	public void dismiss() {
		if (mWifiScanStartThread.isAlive()) {
			mWifiScanStartThread.quit();
		}	
		mWifiScanner.unregisterReceiver();
		mWifiStateReceiver.unregisterReceiver();
		mWifiStateReceiver.setOnReceiveWifiState(null);
		super.dismiss();
	}

	@Override
	public void onClick(View v) {  
		switch(v.getId())
		{
			case R.id.btn_next:
				dismiss();
				break;
		}
	}

	@Override
	public void onReceiveWifiState(String ssid, int err_type) {
		if (ssid == null)
			return;
		// 1: 인증 오류
		if (err_type == 1) {
			// ScanResult 의 item Description 을 변경한다.
			int count = mLvWifiAdapter.getCount();
			for(int i = 0; i < count; i++) {
				WifiListAdapter.Item item = mLvWifiAdapter.getItem(i);
				if (item.mScanResult.SSID.equals(ssid)) {
						item.mDescription = mResources.getString(R.string.wf_status_incorrect_password);
				}
			}
			if (count == 1) {
				dismiss();
				mToast.showToast(mResources.getString(R.string.wf_status_incorrect_password));
			}
			else {
				mLvWifiAdapter.notifyDataSetChanged();
			}
		}
	}
}
