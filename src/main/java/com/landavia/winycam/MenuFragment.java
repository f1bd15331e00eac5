/*
 * Shows the main menu and routes each button to a screen. Live view starts PlayerActivity for a
 * result. The recordings list, download list, settings and firmware update each replace the shared
 * container with a cached fragment and push onto the back stack, so back returns to this menu.
 * Sub-fragments are created on first use and reused afterwards, so their state lasts as long as
 * this menu instance. Results from the player can either open the recordings list or pop this
 * menu.
 */
package com.landavia.winycam;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.blaupunkt.dashcam.R;

public class MenuFragment extends Fragment implements View.OnClickListener
{
	private static final String LOG_TAG = MenuFragment.class.getSimpleName();
	
	private Button mBtnBack;
	private Button mBtnLiveView;
	private Button mBtnVODView;
	private Button mBtnDownloadView;
	private Button mBtnConfig;
	private Button mBtnFWUpdate;
	
	private View mRootView;
	
	/* cached sub fragments */
	private ConfigFragment mConfigFragment;
	private FWUpdateFragment mFWUpdateFragment;
	private VODListFragment mVodListFragment;
	private DownloadListFragment mDownloadListFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(LOG_TAG, "onCreateView");
		
		mRootView = inflater.inflate(R.layout.fragment_menu, container, false);
		
		mBtnLiveView = (Button) mRootView.findViewById(R.id.btn_live_view);
		mBtnVODView = (Button) mRootView.findViewById(R.id.btn_vod_view);
		mBtnDownloadView = (Button) mRootView.findViewById(R.id.btn_download_view);
		mBtnConfig = (Button) mRootView.findViewById(R.id.btn_config_view);
		mBtnFWUpdate = (Button) mRootView.findViewById(R.id.btn_fw_update);
		
		mBtnBack = (Button) mRootView.findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		mBtnLiveView.setOnClickListener(this);
		mBtnVODView.setOnClickListener(this);
		mBtnDownloadView.setOnClickListener(this);
		mBtnConfig.setOnClickListener(this);
		mBtnFWUpdate.setOnClickListener(this);

		new WifiConnector(getActivity());
		
		return mRootView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(LOG_TAG, "onConfigurationChanged");
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(LOG_TAG, "onActivityResult resultCode=" + resultCode);
		
		super.onActivityResult(requestCode, resultCode, data);

		// Dispatches on resultCode, not requestCode: a VOD view result opens the recordings list, a
		// lost camera pops back off the menu, and any other result does nothing.
		switch(resultCode)
		{
			case PlayerActivity.RESULT_VOD_VIEW:
				onClickBtnVODView();
				break;
			case PlayerActivity.RESULT_CAMERA_LOST:
					getFragmentManager().popBackStack();
					break;
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Clicks from views with any other id are ignored.
		switch(v.getId())
		{
			case R.id.btn_back:
				getFragmentManager().popBackStack();
				break;
			case R.id.btn_live_view:
				onClickBtnLiveView();
				break;
			case R.id.btn_vod_view:
				onClickBtnVODView();
				break;
			case R.id.btn_download_view:
				onClickBtnDownloadView();
				break;
			case R.id.btn_config_view:
				onClickBtnConfigView();
				break;
			case R.id.btn_fw_update:
				onClickBtnFWUpdate();
				break;
		}
	}
	
	/**
	 * Starts the player with a one-element source array and mode 0, asking for a result that
	 * onActivityResult handles.
	 */
	public void onClickBtnLiveView()
	{		
		int bb_svn_ver = FWManager.getInstance().getBlackBoxFWVersion().getVersionSVN();
		Log.d(LOG_TAG, "bb_svn_ver = "+bb_svn_ver);

		// The rear camera command is sent only when the recorder firmware SVN version is above
		// 1245, for example 1246 but not 1245. It is followed by a 200 ms pause on the calling
		// thread before the player starts.
		if(bb_svn_ver > 1245)
		{
			Log.d(LOG_TAG, "sendRearCamCmd");
			ConfigManager.sendRearCamCmd();
			
			try
			{
				Thread.sleep(200);
			}
			catch(InterruptedException ie)
			{
				ie.printStackTrace();
			}
		}
		
		
		 Intent intent = new Intent(getActivity(), PlayerActivity.class);
		 
		 String uri[] = new String[1];
		 uri[0] = "rtsp://" + MyApplication.CAMERA_ADDRESS + ":5555/live.ch0";
		 intent.putExtra("src", uri);
		 intent.putExtra("mode", 0);
		 startActivityForResult(intent, 0);
	}
	
	/**
	 * Passes this fragment to the list fragment's constructor; the same instance is reused on
	 * every visit.
	 */
	public void onClickBtnVODView()
	{
		if(mVodListFragment == null)
		{
			mVodListFragment = new VODListFragment(this);
		}
		// Using replace with addToBackStack means popping the back stack restores this menu.
		// commitAllowingStateLoss lets the commit go through even after the activity has saved its
		// state.
		getFragmentManager().beginTransaction().replace(R.id.container, mVodListFragment).addToBackStack(null).commitAllowingStateLoss();
	}
	
	public void onClickBtnDownloadView()
	{
		if(mDownloadListFragment == null)
		{
			mDownloadListFragment = new DownloadListFragment(this);
		}
		getFragmentManager().beginTransaction().replace(R.id.container, mDownloadListFragment).addToBackStack(null).commitAllowingStateLoss();
	}
	
	/**
	 * Blocks the calling thread for 200 ms before the settings screen is shown.
	 */
	private void onClickBtnConfigView()
	{
		try
		{
			Thread.sleep(200);
		}
		catch(InterruptedException ie)
		{
			ie.printStackTrace();
		}
		
		if(mConfigFragment == null)
		{
			mConfigFragment = new ConfigFragment();
		}
		getFragmentManager().beginTransaction().replace(R.id.container, mConfigFragment).addToBackStack(null).commitAllowingStateLoss();
	}
	
	private void onClickBtnFWUpdate()
	{
		if(mFWUpdateFragment == null)
		{
			mFWUpdateFragment = new FWUpdateFragment();
		}
		getFragmentManager().beginTransaction().replace(R.id.container, mFWUpdateFragment).addToBackStack(null).commitAllowingStateLoss();
	}

}
