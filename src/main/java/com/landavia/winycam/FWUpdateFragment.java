/*
 * Shows the camera's firmware version beside the newest local firmware file and, once the user
 * confirms, uploads that file to the camera. onCreateView keeps mFileLatestFirmware and
 * mFWVerLatest only for a file that parses and passes checkFirmware; otherwise the upload button
 * answers with a toast. A confirmed upload sends the SD access command and runs
 * FWManager.uploadFirmware off the main thread behind a progress dialog. It then leaves the screen
 * and drops the Wi-Fi link.
 */
package com.landavia.winycam;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.blaupunkt.dashcam.R;

import java.io.File;

import kr.co.greenia.app.SimpleDialog;

public class FWUpdateFragment extends Fragment implements View.OnClickListener {
	private static final String LOG_TAG = FWUpdateFragment.class.getSimpleName();

	private Button 		mBtnBack;
	private TextView 	mTvBlackboxVersion;
	private TextView 	mTvNewFWVersion;
	private Button 		mBtnUpload;
	private WifiConnector mWifiConnector;

	private FWVersion 	mFWVerBlackbox;
	private FWVersion 	mFWVerLatest;
	private File 		mFileLatestFirmware;

	private FWManager	mFWManager = FWManager.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(
				R.layout.fragment_fwupdate, container, false);


		mTvBlackboxVersion = (TextView) rootView.findViewById(R.id.tv_blackbox_version);
		mTvNewFWVersion = (TextView) rootView.findViewById(R.id.tv_new_fw_version);

		mBtnUpload = (Button) rootView.findViewById(R.id.btn_upload);
		mBtnUpload.setOnClickListener(this);
		mBtnBack = (Button) rootView.findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);

		// The camera version must already be stored in FWManager, since toString is called on it
		// directly.
		mFWVerBlackbox = mFWManager.getBlackBoxFWVersion();
		mTvBlackboxVersion.setText(mFWVerBlackbox.toString());
		
		mWifiConnector = new WifiConnector(getActivity());
		// Look up the latest firmware in the local storage
		File[] filesDownloadedFW = mFWManager.readFWs();
		Log.d(LOG_TAG, "filesDownloadedFW="+filesDownloadedFW);
		if(filesDownloadedFW==null || filesDownloadedFW.length<=0){
			mFileLatestFirmware = null;
			mTvNewFWVersion.setText(getResources().getString(R.string.fw_not_exist));
		}else{
			// Index 0 is the newest by readFWs' descending sort; it is cleared again if the checks
			// below fail.
			mFileLatestFirmware = filesDownloadedFW[0];
			String fileNameOfDownloadedFirmware = filesDownloadedFW[0].getName();
			Log.d(LOG_TAG, "fileNameOfDownloadedFirmware = "+fileNameOfDownloadedFirmware);
			mFWVerLatest = mFWManager.getFWVersion(fileNameOfDownloadedFirmware);
			Log.d(LOG_TAG, "mFWVerLatest = "+mFWVerLatest);
			Log.d(LOG_TAG, "checkFirmware = "+mFWManager.checkFirmware(fileNameOfDownloadedFirmware));

			if( mFWVerLatest != null && mFWManager.checkFirmware(fileNameOfDownloadedFirmware)){
				// The file name carries no model, so the camera's model name is copied in for
				// display.
				mFWVerLatest.setModel(mFWVerBlackbox.modelName);
				mTvNewFWVersion.setText(mFWVerLatest.toString());
			}else{
				mFileLatestFirmware = null;
				mTvNewFWVersion.setText(getResources().getString(R.string.fw_not_exist));
			}
		}

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			getFragmentManager().popBackStack();
			break;
		case R.id.btn_upload:
			onClickBtnUpload();
			break;
		default:
			break;
		}
	}

	private void onClickBtnUpload() {
		Log.d(LOG_TAG, "mFileLatestFirmware = " + mFileLatestFirmware + ", mFWVerLatest = " + mFWVerLatest);
		if(mFileLatestFirmware == null || mFWVerLatest == null) {
			Toast. makeText(getActivity(), getResources().getString(R.string.fw_not_exist), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// the latest firmware downloaded is not newer than the current firmware in blackbox
		if(mFWManager.versionCompair(mFWVerBlackbox, mFWVerLatest) <= 0) {
			// versionCompair gives 0 for equal and -1 when the camera is newer, so only a strictly
			// newer file reaches the dialog.
			Toast. makeText(getActivity(), getResources().getString(R.string.fw_already_last_version), Toast.LENGTH_SHORT).show();
			return;
		}
		
		SimpleDialog.showAlertDialog(
				getActivity(),
				getResources().getString(R.string.fw_update_title),
				getResources().getString(R.string.fw_upload_confirm), 
				SimpleDialog.BtnMode.YES_NO, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Requests SD access from the camera first, then starts the upload.
						ConfigManager.sendAccessSDCmd();
						uploadFirmwareAsync();
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}
				);

	}

	private void uploadFirmwareAsync() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog mProgressDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage(getResources().getString(R.string.fw_uploading));
				// Not cancelable, so the dialog stays up for the whole FTP transfer.
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Runs on a pool thread; failures come back as false rather than as exceptions.
				return mFWManager.uploadFirmware(mFileLatestFirmware);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				getView().post(new Runnable() {
					@Override
					public void run() {
						// Disabling the button keeps the same image from being sent again from
						// this view.
						mBtnUpload.setEnabled(false);
						mProgressDialog.dismiss();
					}
				});

				if(!result) {
					Toast. makeText(getActivity(), getResources().getString(R.string.fw_upload_failed), Toast.LENGTH_SHORT).show();  
				} else {
					Toast. makeText(getActivity(), getResources().getString(R.string.fw_upload_succeed), Toast.LENGTH_SHORT).show();
				}
				// Two pops leave both this screen and the one beneath it before the Wi-Fi link is
				// dropped.
				getFragmentManager().popBackStack();
				getFragmentManager().popBackStack();	
				mWifiConnector.disConnectValidSSID();
				super.onPostExecute(result);
			}
		};
		// The pool executor keeps the upload from queuing behind other AsyncTasks on the serial
		// executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
