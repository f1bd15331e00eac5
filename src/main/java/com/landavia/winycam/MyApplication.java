/*
 * Holds app-wide constants for storage paths, recorder URLs, preference keys, network naming and
 * firmware checks. It also makes sure the firmware directory exists each time the process starts.
 * A newly created directory is also inserted into the MediaStore files table. isValidSSID is the
 * shared test for the recorder network prefix.
 */
package com.landavia.winycam;

import android.app.Application;
import android.content.ContentValues;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class MyApplication extends Application
{
	private static final String LOG_TAG = MyApplication.class.getSimpleName();
	
	// Download path for APP and Firmware
	public static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory() + "/Blaupunkt/download";
	public static final String FIRMWARE_PATH = Environment.getExternalStorageDirectory() + "/Blaupunkt/firmware";
	public static final String SETUP_CFG = "setup.cfg";
	public static final String SETUP_UPDATE = "setup.update";
	
	// Camera address; the system property winycam.camera points runs and tests at another machine
	public static final String CAMERA_ADDRESS = System.getProperty("winycam.camera", "192.168.0.1");
	
	// VOD
	public static final String VOD_LIST_URL = "http://" + CAMERA_ADDRESS + "/filelist.cgi?mmc";
	public static final String VOD_FILE_URL = "http://" + CAMERA_ADDRESS + "/mmc";
	public static final String VOD_DOWNLOAD_FTP_PATH = "/";
	
	// Configuration
	public static final String SHARED_PREFER = "BP9DB";
	public static final String KEY_MODEL = "MODEL";
	public static final String KEY_REAR_CAM = "REARCAM";
	public static final String KEY_WIFI_PASSWORD = "WIFI_PASSWORD";
	
	// Network
	public static final String SSID = "BLAUPUNKT_";
	public static final String PROJECT_TYPE2 = "WB17180";
	public static final String PROJECT_NAME = "ProjectName";
	public static final String MODEL_TYPE = "ModelType";
	public static final String MODEL_NAME = "ModelName";
	public static final int MODEL_TYPE2 = 2;
	public static final String PREFIX_WINYCAM = "bb_";
	
	// Firmware version check
	public static final String FW_VER_CHECK_HTML = "last_fw_info.html";
	public static final String FW_DOWNLOAD_URI_PREFIX = "http://vendor.example/uploads/firmware";
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(LOG_TAG, "MyApplication onCreate");
		
		createFirmwarePath(FIRMWARE_PATH);
	}
	
	public void createFirmwarePath(String path)
	{
		File file = new File(path);
		// Runs only for a missing directory; an existing one is left alone and nothing is inserted
		// into MediaStore.
		if(!file.exists())
		{
			// Also creates any missing parent directories.
			file.mkdirs();
			
			// Update ContentResolver
			Uri MediaUri = MediaStore.Files.getContentUri("external");
			ContentValues values = new ContentValues();
			values.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
			values.put("format", MtpConstants.FORMAT_ASSOCIATION);
			// MediaStore keeps date_modified in seconds, so the millisecond clock is divided by
			// 1000; for example, 1500000 ms becomes 1500.
			values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
			try
			{
				getContentResolver().insert(MediaUri, values);
			}
			catch(IllegalArgumentException e)
			{
				// MediaStore on Android 10 and later refuses the _data column; the folder exists all the same.
				Log.d(LOG_TAG, "MediaStore insert refused: " + e.getMessage());
			}
		}
	}
	
	public static String getFirmwarePath()
	{
		Log.d(LOG_TAG, "firmware path = " + FIRMWARE_PATH);
		return FIRMWARE_PATH;
	}
	
	/**
	 * True only for a non-null SSID that begins with the SSID prefix. The check is case-sensitive
	 * and does not strip quotes, so callers remove the quotes that WifiInfo.getSSID adds before
	 * calling it.
	 */
	public static boolean isValidSSID(String ssid)
	{
		if(ssid != null)
		{
			if(ssid.startsWith(SSID))
			{
				return true;
			}
		}
		
		return false;
	}
}
