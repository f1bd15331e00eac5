/*
 * Lazily created, process-wide holder of a static Context that reads and writes string and int
 * values in the private SharedPreferences file "BP9DB". It also builds fixed download and update
 * paths under MyApplication.DOWNLOAD_PATH. setContext must be called before any preference method,
 * since each one reads mContext. Missing keys read as "" for strings and 0 for ints.
 */
package com.landavia.winycam;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class WinySingleton {	
	private static final String LOG_TAG = WinySingleton.class.getSimpleName();

	private static WinySingleton uniqueInstance = null; //정적인스턴스
	/**
	 * Static, so the context set here is shared by every caller of getInstance.
	 */
	private static Context mContext = null;

	private WinySingleton() {
	}
	
	//getInstatnce가 호출될 경우 uniqueInstance가 생성되었는지 확인후 기존 uniqueInstance를 반환
	public static WinySingleton getInstance() {
		if (uniqueInstance == null)
			uniqueInstance = new WinySingleton();
		return uniqueInstance;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}
	
	public int getModelType() {
		return getIntPreference(MyApplication.MODEL_TYPE);
	}
	
	public String getModelName() {
		return getStringPreference(MyApplication.MODEL_NAME);
	}
	
	public String getProjectName() {
		return getStringPreference(MyApplication.PROJECT_NAME);
	}

	/**
	 * Appends the "MODEL" preference to a fixed base address; an unset preference yields the base
	 * alone.
	 */
	public String getDownloadURI() {
		Log.d(LOG_TAG, "model=" + getStringPreference(MyApplication.KEY_MODEL));		
		return "http://www.dashcam-vendor.example/uploads/tx_ddfproducts" + getStringPreference(MyApplication.KEY_MODEL);
	}	
	
	/**
	 * The model type is ignored; the name is always "setup.cfg".
	 */
	public String getConfigurationName(int modelType) {
		return MyApplication.SETUP_CFG;
	}

	public String getDownloadFullPath(int modelType) {
		return MyApplication.DOWNLOAD_PATH + "/" + MyApplication.SETUP_CFG;
	}
	
	public String getUpdateFullPath(int modelType) {
		return MyApplication.DOWNLOAD_PATH + "/" + MyApplication.SETUP_UPDATE;
	}

	/**
	 * commit writes synchronously, so the value is stored before this returns.
	 */
	public void putStringPreference(String Key, String Value) { 
		SharedPreferences settings = mContext.getSharedPreferences(MyApplication.SHARED_PREFER, Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit(); 
		editor.putString(Key, Value); 
		editor.commit(); 
	} 

	public String getStringPreference(String Key) { 
		SharedPreferences settings = mContext.getSharedPreferences(MyApplication.SHARED_PREFER, Context.MODE_PRIVATE); 
		return settings.getString(Key, ""); 
	} 

	public void putIntPreference(String Key, int Value) { 
		SharedPreferences settings = mContext.getSharedPreferences(MyApplication.SHARED_PREFER, Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit(); 
		editor.putInt(Key, Value); 
		editor.commit(); 
	} 

	/**
	 * Returns 0 when the key is absent, the same as a stored 0.
	 */
	public int getIntPreference(String Key) { 
		SharedPreferences settings = mContext.getSharedPreferences(MyApplication.SHARED_PREFER, Context.MODE_PRIVATE); 
		return settings.getInt(Key, 0); 
	} 
}
