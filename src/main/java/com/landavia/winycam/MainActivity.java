/*
 * Hosts the app's fragments in one container, starting with StartFragment, and loads the native
 * media and config libraries before any instance exists. On creation it registers itself as the
 * context in WinySingleton. It leaves in two ways: when destroyed, or when back is pressed with an
 * empty back stack. Either way it disables saved networks whose SSID starts with the recorder
 * prefix, disconnects Wi-Fi and kills its own process.
 */
package com.landavia.winycam;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.blaupunkt.dashcam.R;

public class MainActivity extends Activity
{
	private static final String LOG_TAG = MainActivity.class.getSimpleName();
	
	public static final String EXTRA_NOT_CONNECTED = "notConnected";
	
	private int mNotConnected = 0;
	
	private StartFragment mStartFragment;
	
	/**
	 * Runs once when the class loads, so every native library is loaded before onCreate can run,
	 * in the fixed order listed.
	 */
	static
	{
		System.loadLibrary("avutil-54");
		System.loadLibrary("swresample-1");
		System.loadLibrary("avcodec-56");
		System.loadLibrary("avformat-56");
		System.loadLibrary("swscale-3");
		System.loadLibrary("gplayer");
		System.loadLibrary("configdat");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		WinySingleton.getInstance().setContext(this);
		
		setContentView(R.layout.activity_main);
		
		final Intent intent = getIntent();
		
		// An extra of 1 clears the whole back stack so the UI starts again from the start screen;
		// the flag is then reset to 0.
		mNotConnected = intent.getIntExtra(EXTRA_NOT_CONNECTED, 0);
		if(mNotConnected == 1)				// disconnected from the recorder camera
		{
			Log.d(LOG_TAG, "disconnected");
			
			if(getFragmentManager() != null)
			{
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			
			mNotConnected = 0;
		}
		
		// A fresh start adds the start fragment. When the system recreates the activity from saved
		// state, the activity finishes instead of rebuilding its screens.
		if(savedInstanceState == null)
		{
			mStartFragment = StartFragment.getInstance();
			getFragmentManager().beginTransaction().add(R.id.container, mStartFragment).commitAllowingStateLoss();
		}
		else
		{
			finish();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		WifiConnector wifi_connector = new WifiConnector(this);
		wifi_connector.disConnectValidSSID();
		
		moveTaskToBack(true);
		
		android.os.Process.killProcess(android.os.Process.myPid());
		
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(LOG_TAG, "onConfigurationChanged");
		
		refreshFragment();
		
		
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Detaching and reattaching the current fragment in one transaction makes it rebuild its view
	 * for the new configuration; only the start and menu screens are refreshed this way.
	 */
	private void refreshFragment()
	{
		Fragment frg = getFragmentManager().findFragmentById(R.id.container);
		
		if((frg instanceof StartFragment) || (frg instanceof MenuFragment))
		{
			Log.d(LOG_TAG, "refreshFragment frg=" + frg);
			
			FragmentTransaction ft;
			
			ft = getFragmentManager().beginTransaction();
			ft.detach(frg);
			
			ft.attach(frg);
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onBackPressed()
	{
		Log.d(LOG_TAG, "onBackPressed");
		
		if(getFragmentManager() != null)
		{
			Log.d(LOG_TAG, "onBackPressed fmt count=" + getFragmentManager().getBackStackEntryCount());
			// With nothing left to pop, back quits the whole app instead of just closing the
			// activity.
			if(getFragmentManager().getBackStackEntryCount() == 0)
			{
				WifiConnector wifi_connector = new WifiConnector(this);
				wifi_connector.disConnectValidSSID();
				moveTaskToBack(true);
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			else
			{
				super.onBackPressed();
			}
		}
		else
		{
			super.onBackPressed();
		}
	}
}
