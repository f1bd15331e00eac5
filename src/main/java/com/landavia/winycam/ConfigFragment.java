/*
 * Shows a three-column settings editor for a connected camera device and writes the edited
 * settings back to it. The first column picks a group, the second a setting within that group, and
 * the third shows that setting's choices with the current value highlighted. On creation the
 * screen fetches the device's configuration on a background thread into mConfigData, and that
 * object is the shared state every later click reads or changes. Saving sends the whole object
 * back. Formatting the card and changing or resetting the WiFi password each send a single command
 * on a new thread. After a successful save, format or password change, the screen pops two
 * back-stack entries and drops the WiFi link.
 */
package com.landavia.winycam;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.blaupunkt.dashcam.R;

import java.io.IOException;

import kr.co.greenia.app.SimpleDialog;

public class ConfigFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener{
	/**
	 * Password accepted by the entry dialog. It is read later, on a worker thread, once the
	 * confirm dialog is accepted. It is cleared to empty when entry is cancelled or rejected.
	 */
	protected String inputPassword;
	
	private int model_type;
	
	private final static String LOG_TAG = ConfigFragment.class.getSimpleName();
	private ViewGroup mRootView;
	private HorizontalScrollView mScrollView;
	private Button mBtnSend;
	private Button mBtnCancel;
	private ListView mLvMenu1;
	private ListView mLvMenu2;
	private ListView mLvMenu3;
	private ConfigListAdapter mLvMenu1Adapter;
	private ConfigListAdapter mLvMenu2Adapter;
	private ConfigListAdapter mLvMenu3Adapter;
	private ProgressDialog mProgressDialog;
	private ConfigData mConfigData;
	private FWVersion mFWVerBlackbox;
	/**
	 * Column-one index that the second column was last filled for. loadMenu3List uses it to choose
	 * between the basic rows (0) and the system rows (1). For any other value, loadMenu3List
	 * builds nothing.
	 */
	private int mnSLvMenu1;
	private WifiConnector mWifiConnector;
	
	private FWManager mFWManager = FWManager.getInstance();
	
	private String[] BCFG_NOT_SUPPORTED;
	
	private String[] SCFG_IS_DSP;
	private String[] SCFG_SENSOR;
	/**
	 * Offsets ordered from +19 down to -19, one per whole hour. The hour at index i is 19 - i, so
	 * "+00:00" is at index 19 and "-05:00" at index 24. The time-zone picker relies on this when
	 * it converts between a picker index and mConfigData.timeZone.
	 */
	private String[] SCFG_TIME_ZONE = {"+19:00", "+18:00", "+17:00", "+16:00", "+15:00",
															"+14:00", "+13:00", "+12:00", "+11:00", "+10:00", "+09:00",
															"+08:00", "+07:00", "+06:00", "+05:00", "+04:00", "+03:00",
															"+02:00", "+01:00", "+00:00", "-01:00", "-02:00", "-03:00",
															"-04:00", "-05:00", "-06:00",	"-07:00", "-08:00", "-09:00",
															"-10:00", "-11:00", "-12:00", "-13:00", "-14:00", "-15:00",
															"-16:00", "-17:00", "-18:00", "-19:00"};
	private String[] SCFG_SDCARD;
	
	private String[] CONFIGS;
	
	private String[] BASIC_CONFIGS;
	private String[] BCFG_USE_EVENT_MODE;
	private String[] BCFG_FRONT_CAMERA_QUILITY;
	private String[] BCFG_BACK_CAMERA_QUILITY;
	private String[] BCFG_MOTION_SENSITIVE;
	private String[] BCFG_IMPACT_SENSITIVE_PARKING;
	private String[] BCFG_IMPACT_SENSITIVE_DRIVING;
	private String[] BCFG_SPEAKER_VOLUME;
	private String[] BCFG_MIC_VOLUME;
	private String[] BCFG_VOLTAGE;
	private String[] BCFG_TEMP_PROTECT;
	private String[] BCFG_LCD_SCREEN;
	private String[] BCFG_USE_OSD;
	private String[] BCFG_SPEED_TYPE;
	private String[] BCFG_USE_LED;
	private String[] BCFG_USE_DUAL_CHANNEL;
	private String[] BCFG_SPEED_ALARM;
	private String[] BCFG_DAYLIGHT;
	private String[] BCFG_LANGUAGE;
	private String[] BCFG_WIFI;
	private String[] SYSTEM_CONFIGS;
	private String[] WIFI_CONFIGS;
	
	private String[] BCFG_ADAS_SPEED;
	private String[] BCFG_ADAS_WARING;
	private String[] BCFG_ADAS_FVSA;
	
	/**
	 * Loads every option list from resources, wires the buttons and the three lists to this
	 * fragment, and starts the first configuration fetch. The lists must be loaded before that
	 * fetch finishes, because its completion immediately renders columns two and three from them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Resources r = this.getResources();
		
		model_type = WinySingleton.getInstance().getModelType();
		Log.d(LOG_TAG, "Model type = " + model_type);
		
		BCFG_NOT_SUPPORTED = r.getStringArray(R.array.cfg_bcfg_not_supported);
		
		CONFIGS = r.getStringArray(R.array.cfg_configs);
		BASIC_CONFIGS = r.getStringArray(R.array.cfg_basic_configs_default);
		BCFG_USE_EVENT_MODE = r.getStringArray(R.array.cfg_bcfg_use_event_mode);
		// Front and back quality share one array instance, so editing one changes both.
		BCFG_BACK_CAMERA_QUILITY = BCFG_FRONT_CAMERA_QUILITY = r.getStringArray(R.array.cfg_bcfg_camera_quility);

		BCFG_MOTION_SENSITIVE = r.getStringArray(R.array.cfg_bcfg_sensitive);
		// Both impact-sensitivity settings reuse the motion-sensitivity choices.
		BCFG_IMPACT_SENSITIVE_PARKING = BCFG_MOTION_SENSITIVE;
		BCFG_IMPACT_SENSITIVE_DRIVING = BCFG_MOTION_SENSITIVE;

		BCFG_SPEAKER_VOLUME = r.getStringArray(R.array.cfg_bcfg_volume);
		BCFG_MIC_VOLUME = r.getStringArray(R.array.cfg_bcfg_mic_volume);
		BCFG_VOLTAGE = r.getStringArray(R.array.cfg_bcfg_voltage);
		BCFG_TEMP_PROTECT = r.getStringArray(R.array.cfg_common_off_on);
		BCFG_LCD_SCREEN = r.getStringArray(R.array.cfg_bcfg_lcd_screensave);
		BCFG_USE_OSD = r.getStringArray(R.array.cfg_common_off_on);
		BCFG_USE_LED = r.getStringArray(R.array.cfg_common_off_on);
		BCFG_SPEED_TYPE = r.getStringArray(R.array.cfg_speed_type);
		BCFG_USE_DUAL_CHANNEL = r.getStringArray(R.array.cfg_bcfg_use_dual_channel);
		BCFG_SPEED_ALARM = r.getStringArray(R.array.cfg_common_off_on);
		BCFG_DAYLIGHT = r.getStringArray(R.array.cfg_common_off_on);
		BCFG_LANGUAGE = r.getStringArray(R.array.cfg_language_list);
		BCFG_WIFI = r.getStringArray(R.array.cfg_common_off_on);

		SYSTEM_CONFIGS = r.getStringArray(R.array.cfg_system_configs);
		WIFI_CONFIGS = r.getStringArray(R.array.cfg_wifi_setting);
		
		BCFG_ADAS_SPEED = r.getStringArray(R.array.cfg_adas_speed);
		BCFG_ADAS_WARING = r.getStringArray(R.array.cfg_common_off_on);
		BCFG_ADAS_FVSA = r.getStringArray(R.array.cfg_common_off_on);
		
		SCFG_IS_DSP = r.getStringArray(R.array.cfg_common_off_on);
		SCFG_SENSOR = r.getStringArray(R.array.cfg_scfg_sensor);
		
		SCFG_SDCARD = r.getStringArray(R.array.cfg_scfg_sdcard);

		mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_config, container, false);
		mScrollView = (HorizontalScrollView)mRootView.findViewById(R.id.scrollview1);
		mBtnSend = (Button)mRootView.findViewById(R.id.btn_send);
		mBtnCancel = (Button)mRootView.findViewById(R.id.btn_cancel);
		mBtnSend.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		
		mLvMenu1 = (ListView)mRootView.findViewById(R.id.lv_menu1);
		mLvMenu2 = (ListView)mRootView.findViewById(R.id.lv_menu2);
		mLvMenu3 = (ListView)mRootView.findViewById(R.id.lv_menu3);
		
		// Column one is built with false and the two detail columns with true. That flag is the
		// only difference between the adapters here.
		mLvMenu1Adapter = new ConfigListAdapter(getActivity(), false);
		mLvMenu2Adapter = new ConfigListAdapter(getActivity(), true);
		mLvMenu3Adapter = new ConfigListAdapter(getActivity(), true);
		
		mLvMenu1.setAdapter(mLvMenu1Adapter);
		mLvMenu2.setAdapter(mLvMenu2Adapter);
		mLvMenu3.setAdapter(mLvMenu3Adapter);
		mLvMenu1.setOnItemClickListener(this);
		mLvMenu2.setOnItemClickListener(this);
		mLvMenu3.setOnItemClickListener(this);
		
		mFWVerBlackbox = mFWManager.getBlackBoxFWVersion();
		
		mWifiConnector = new WifiConnector(getActivity());

		// After 100 ms, animates the horizontal scroller back to its left edge so column one is in
		// view. Column-two clicks later scroll it right.
		mScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				ObjectAnimator.ofInt(mScrollView, "scrollX", 0).start();				
			}
		}, 100);

		// Fills column one now; columns two and three are filled when the fetch completes and
		// selects column-one row 0.
		loadMenu1List();
		loadConfigurationFromFTP(false);
		
		return mRootView;
	}
	
	@Override
	public void onDestroyView() {
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onDestroyView();
	}
	
	/**
	 * Only logs the change; the view is not rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		Log.d(LOG_TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			onClickBtnCancel();
			break;
		case R.id.btn_send:
			onClickBtnSend();
			break;
		}
	}
	
	/**
	 * Asks for confirmation before saving. Declining does nothing, and the edits stay in
	 * mConfigData.
	 */
	private void onClickBtnSend() {
		SimpleDialog.showAlertDialog(getActivity(),
			getResources().getString(R.string.cfg_dlg_send_title),
			getResources().getString(R.string.cfg_dlg_send_msg),
			SimpleDialog.BtnMode.YES_NO, 
				new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The access command is sent before the upload starts, on the dialog's
							// click thread.
							ConfigManager.sendAccessSDCmd();
							saveConfigurationToFTP();
						}
					}, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}
		);
	}
	
	/**
	 * Leaves without saving; edits held in mConfigData are discarded with the fragment.
	 */
	private void onClickBtnCancel() {
		getFragmentManager().popBackStackImmediate();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		switch (parent.getId()) {
		case R.id.lv_menu1:
			onItemClickMenu1(position);
			break;
		case R.id.lv_menu2:
			onItemClickMenu2(position);
			break;
		case R.id.lv_menu3:
			onItemClickMenu3(position);
			break;
		}
	}
	
	/**
	 * Handles column one. Rows 0 and 1 open setting groups and auto-select the first setting. Row
	 * 2 resets to defaults, row 3 formats the card, and row 4 opens the WiFi password actions.
	 * Rows 2 and 3 empty both detail columns before asking, so nothing stale stays visible behind
	 * the dialog.
	 */
	private void onItemClickMenu1(int position) {
		if(position < 2){ // 환경설정, 설정 메뉴 클릭시
			mLvMenu1Adapter.select(position);
			loadMenu2List(position);
			mLvMenu2Adapter.select(0);
			loadMenu3List(0);
		} 
		else if(position == 2){ // 기본값으로 초기화 메뉴 클릭시
			mLvMenu1Adapter.select(position);
			mLvMenu2Adapter.clear();
			mLvMenu2Adapter.notifyDataSetChanged();
			mLvMenu3Adapter.clear();
			mLvMenu3Adapter.notifyDataSetChanged();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.cfg_dlg_reset_title));
			
			String resetMessage = getResources().getString(R.string.cfg_dlg_reset_msg_1) + "\n";
			resetMessage += getResources().getString(R.string.cfg_dlg_reset_msg_2);
			builder.setMessage(resetMessage);
			builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A null mConfigData means no configuration was ever loaded, so there is
					// nothing to reset.
					if(mConfigData == null ){
						Toast.makeText(getActivity(), getResources().getString(R.string.cfg_save_err), Toast.LENGTH_SHORT).show();
					}
					else{
						// Calling onItemClickMenu1(0) re-renders the first group right away from
						// the current object. The fetch's completion renders it again once the new
						// data arrives.
						loadConfigurationFromFTP(true);
						onItemClickMenu1(0);
					}
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			builder.show();
		} 
		else if(position == 3){ // SD카드 포멧 메뉴 클릭시
			mLvMenu1Adapter.select(position);
			mLvMenu2Adapter.clear();
			mLvMenu2Adapter.notifyDataSetChanged();
			mLvMenu3Adapter.clear();
			mLvMenu3Adapter.notifyDataSetChanged();

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.cfg_dlg_sdfmt_title));

			String resetMessage = getResources().getString(R.string.cfg_dlg_sdfmt_msg);
			builder.setMessage(resetMessage);
			builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// The completion toast appears as soon as the user confirms, before the format
					// command has been sent.
					Toast.makeText(getActivity(), getResources().getString(R.string.cfg_dlg_sdfmt_complete)
																								+ "\n"
																								+ getResources().getString(R.string.cfg_dlg_goto_start)
																								, Toast.LENGTH_SHORT).show();

					// The socket command blocks, so it runs on its own thread. Any UI work is
					// posted back to the UI thread, and only while the fragment is still attached
					// to an activity.
					Thread t = new Thread(new Runnable(){					
						@Override
						public void run(){
							CommandSocket sock = new CommandSocket();
							
							try{
								sock.sendFormatCmd();
								if (getActivity() != null)
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Popping twice removes this screen and the entry beneath
										// it. Then the WiFi link is dropped, because the device is
										// expected to restart.
										getFragmentManager().popBackStack();
										getFragmentManager().popBackStack();
										mWifiConnector.disConnectValidSSID();
									}
								});
							}catch (IOException e){ 
								e.printStackTrace();
								if (getActivity() != null)
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getActivity(), getResources().getString(R.string.cfg_dlg_sdfmt_fail), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					});
					t.start();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});


			builder.show();
		}
		else if(position == 4){ // WIFI 설정 메뉴 클릭시
			mLvMenu1Adapter.select(position);
			loadMenu2List(position);
		}
	}
	
	/**
	 * Handles column two. With WiFi selected in column one, row 0 changes the password and row 1
	 * resets it. In every other group, the click scrolls right to show column three and fills it
	 * for the chosen setting.
	 */
	private void onItemClickMenu2(int position) {
		if(mLvMenu1Adapter.getSelectedIdx() == 4){ // WIFI 설정
			mLvMenu2Adapter.select(position);
			if( position == 0){ // 비밀번호 변경
				// This confirm dialog is built first but shown last. It opens only after the entry
				// dialog below accepts a password, so inputPassword is set by then.
				final AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getActivity());
				confirmBuilder.setTitle(getResources().getString(R.string.cfg_dlg_pwd_set));			
				confirmBuilder.setMessage(getResources().getString(R.string.cfg_dlg_send_msg));
				confirmBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Thread t = new Thread(new Runnable(){					
							@Override
							public void run(){
								CommandSocket sock = new CommandSocket();
								try{
									// Bytes are encoded with the platform's default charset. The
									// value sent is the cleaned string, not the raw text typed.
									byte[] sendPasswd = inputPassword.getBytes();
									sock.sendSetPasswordCmd(sendPasswd);
									if (getActivity() != null)
										getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getActivity(), getResources().getString(R.string.cfg_dlg_goto_start), Toast.LENGTH_SHORT).show();
											WinySingleton.getInstance().putStringPreference(MyApplication.KEY_WIFI_PASSWORD, inputPassword);
											
											getFragmentManager().popBackStack();
											getFragmentManager().popBackStack();
											mWifiConnector.disConnectValidSSID();
										}
									});
								}catch (IOException e){ 
									e.printStackTrace();
									if (getActivity() != null)
										getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getActivity(), getResources().getString(R.string.cfg_dlg_pwd_fail), Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						});
						t.start();
					}
				});
				confirmBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				// The length filter caps typing at 8 characters. The visible-password input type
				// keeps the text readable while it is typed.
				final EditText input = new EditText(getActivity());
				InputFilter[] filterArray = new InputFilter[1]; 
				filterArray[0] = new InputFilter.LengthFilter(8);             
				input.setFilters(filterArray);  
				input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				input.setPrivateImeOptions("defaultInputmode=english;");
				input.setHint(R.string.cfg_dlg_pwd_hint);
				
				AlertDialog.Builder entryBuilder = new AlertDialog.Builder(getActivity());
				entryBuilder.setTitle(getResources().getString(R.string.cfg_dlg_pwd_set));
				entryBuilder.setMessage(getResources().getString(R.string.cfg_dlg_pwd_set_msg));
				entryBuilder.setView(input);
				entryBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Strips every Unicode separator character, including inner spaces, so "ab
						// cd efgh" becomes "abcdefgh". The result is then checked for length.
						inputPassword = input.getText().toString().replaceAll("(^\\p{Z}+|\\p{Z}+$)", "").replaceAll("\\p{Z}", "").trim();

						// Only a cleaned value of exactly 8 allowed characters moves on to the confirm
						// step. Anything else is cleared, and a retry toast is shown.
						if((inputPassword.compareTo("") == 0) ||
								(inputPassword.length() != 8) ||
								(inputPassword.matches(".*[^가-힣xfe0-9a-zA-Z\\s].*")) ||
								(inputPassword.matches("\\s"))){
							inputPassword = "";
							Toast.makeText(getActivity(), getResources().getString(R.string.cfg_dlg_pwd_try_again), Toast.LENGTH_SHORT).show();
						}
						else{
							confirmBuilder.show();
						}
					}
				});
				entryBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						inputPassword = "";
					}
				});
				entryBuilder.show();
			}
			else if( position == 1){ // 비밀번호 초기화
				// Resets the password on the device. On success, it stores the fixed reset value
				// in preferences so later connections use the matching password.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getResources().getString(R.string.cfg_dlg_pwd_reset));			
				builder.setMessage(getResources().getString(R.string.cfg_dlg_pwd_reset_dialog));
				builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Thread t = new Thread(new Runnable(){					
							@Override
							public void run(){
								CommandSocket sock = new CommandSocket();
								try{
									sock.sendResetPasswordCmd();
									if (getActivity() != null)
										getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getActivity(), getResources().getString(R.string.cfg_dlg_goto_start), Toast.LENGTH_SHORT).show();
											WinySingleton.getInstance().putStringPreference(MyApplication.KEY_WIFI_PASSWORD, WifiSelectionDialog.WIFI_DEFALT_PASSWORD);
											
											getFragmentManager().popBackStack();
											getFragmentManager().popBackStack();
											mWifiConnector.disConnectValidSSID();
										}
									});
								}catch (IOException e){ 
									e.printStackTrace();
									if (getActivity() != null)
										getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getActivity(), getResources().getString(R.string.cfg_dlg_pwd_fail), Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						});
						t.start();
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					 
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		}
		else{ // mLvMenu1Adapter.getSelectedIdx() != 4
			// Waits 100 ms, then animates 800 px right over 700 ms to bring column three into
			// view. The new list is filled right away, without waiting for the animation.
			mScrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					ObjectAnimator.ofInt(mScrollView, "scrollX", 800).setDuration(700).start();		
				}
			}, 100);
			mLvMenu2Adapter.select(position);
			loadMenu3List(position);
		}
}
	
	/**
	 * Handles column three. In group 0, the clicked row index becomes the setting's value, so each
	 * option array must list choices in the device's value order. In group 1, rows open pickers or
	 * apply values directly.
	 */
	private void onItemClickMenu3(int position) {
		
		if (mLvMenu1Adapter.getSelectedIdx() == 0) {
			boolean refresh_menu3_adapter = true;
			switch (mLvMenu2Adapter.getSelectedIdx()) {
			case 0:	// 이벤트/수동 녹화 설정
				mConfigData.statusUseEventMode = position;	
				break;
			case 1:	// 전방 카메라 화질
				mConfigData.statusFrontCameraQuility = position;	
				break;
			case 2:	// 후방 카메라 화질
				mConfigData.statusBackCameraQuility = position;	
				break;
			case 3:	// 모션감지 감도 설정
				mConfigData.statusMotionSensitive = position;
				break;
			case 4:	// 주차모드 충격감도
				mConfigData.statusImpactSensitiveParking = position;
				break;
			case 5:	// 주행모드 충격감도
				mConfigData.statusImpactSensitiveDriving= position;
				break;
			case 6:	// 스피커 볼륨
				// A volume of 0 also switches the speaker off. Any other level switches it on, and
				// loadMenu3List reads that flag back. The mic case below works the same way.
				if (position == 0)
					mConfigData.statusSpeakerOnOff = 0;
				else
					mConfigData.statusSpeakerOnOff = 1;
				mConfigData.statusSpeakerVolume = position;	
				break;
			case 7:	// 녹음 볼륨
				if (position == 0)
					mConfigData.statusMic = 0;
				else
					mConfigData.statusMic = 1;
				mConfigData.statusMicVolume = position;
				break;
			case 8:	// 배터리 보호모드 전압
				mConfigData.statusVoltage = position;	
				break;
			case 9:	// 온도 보호
				mConfigData.tempProtect = position;
				break;
			case 10:	// LCD 꺼짐
				mConfigData.statusLcdTime = position;
				break;
			case 11:	// 화면표시(OSD)
				mConfigData.statusUseOSD = position;
				break;
			case 12:	// 속도 유형
				mConfigData.gpsConfigInfo.speed_type = position;
				break;
			case 13:	// LED 사용
				mConfigData.statusUseLED = position;
				break;
			case 14:	// 저장채널
				mConfigData.statusUseDualChannel = position;
				break;
			case 15:	// 과속 경고
				mConfigData.gpsConfigInfo.statusSpeedAlarmOnOff = position;
				break;
			case 16:	// dst
				mConfigData.statusDaylight = position;
				break;
			case 17:	// 언어
				mConfigData.devInfo.language = position;
				break;
			case 18:	// WIFI
				mConfigData.statusWifi = position;
				break;
			case 19:	// 사고 경고 속도
				mConfigData.adas_info.adas_run_speed = position;
				break;
			case 20:	// 사고 경고
				mConfigData.adas_info.adas_warning = position;
				break;
			case 21:	// 선행 차량 출발 알림
				mConfigData.adas_info.adas_fvsa = position;
				break;
			default:
				refresh_menu3_adapter = false;
			}
			
			// Unknown setting indices change nothing and leave the highlight where it was.
			if( refresh_menu3_adapter == true )
				mLvMenu3Adapter.select(position);
		}
		else if (mLvMenu1Adapter.getSelectedIdx() == 1) {
			switch (mLvMenu2Adapter.getSelectedIdx()) {
			case 0:	// 시간대 설정
				// Finds the picker start index whose hour equals the stored zone. For example, a
				// timeZone of 9 matches "+09:00" at index 10. If no entry matches, the picker
				// starts at index 0 ("+19:00"), and entries that fail to parse are skipped.
				int numberPickerIndex = 0;
			  for (int i=0; i< SCFG_TIME_ZONE.length; ++i) {
					String[] splited = SCFG_TIME_ZONE[i].split(":");
					if (splited.length > 1) {
						try {
							splited[0] = splited[0].replace("+", "");
							int parsed =  Integer.parseInt(splited[0]);
							if (parsed == mConfigData.timeZone) {
								numberPickerIndex = i;
								break;
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			  Log.d(LOG_TAG, "numberPickerIndex=" + numberPickerIndex);
				NumberPickerDialog.show(
						getActivity(), mRootView, SYSTEM_CONFIGS[0],
						0, SCFG_TIME_ZONE.length-1, numberPickerIndex,
						SCFG_TIME_ZONE,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Converts the picked entry back to a signed hour: "+09:00" gives
								// 9 and "-05:00" gives -5. Then it redraws column three so the
								// summary row shows the new zone.
								NumberPicker np = NumberPickerDialog.getNumberPicker((AlertDialog)dialog);
								String[] splited = SCFG_TIME_ZONE[np.getValue()].split(":");
								splited[0] = splited[0].replace("+", "");
								if (splited.length > 1) {
									try {
										mConfigData.timeZone = Integer.parseInt(splited[0]);
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
								}
								
								loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
							}

						});
				break;
			case 1:	// 썸머타임 설정
				mConfigData.statusIsDST = position;
				mLvMenu3Adapter.select(position);
				break;
			case 2:	// 카메라 밝기 설정
				// The eleven labels map picker values 0 to 10. A stored level of 50 sits at index
				// 5, which shows "0".
				String[] disp_values = {"-5", "-4", "-3", "-2", "-1", "0", "+1", "+2", "+3", "+4", "+5"};
				switch (position) {
					case 0:
							// Stored levels step by 10 from 0 to 100. Dividing by 10 gives the
							// picker index, and the accept handler multiplies it back.
							int brightness = mConfigData.cameraInfo[0].brightness / 10;
							NumberPickerDialog.show(getActivity(), mRootView, SCFG_SENSOR[position], 0, 10, brightness, disp_values, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									NumberPicker np = NumberPickerDialog.getNumberPicker((AlertDialog)dialog);
									mConfigData.cameraInfo[0].brightness = np.getValue() * 10;

									loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
								}
							});
							break;
						case 1:
							
							int sharpness = mConfigData.cameraInfo[0].sharpness / 10;
							NumberPickerDialog.show(getActivity(), mRootView, SCFG_SENSOR[position], 0, 10, sharpness, disp_values, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									NumberPicker np = NumberPickerDialog.getNumberPicker((AlertDialog)dialog);
									Log.d(LOG_TAG, "select value = " + np.getValue());
									mConfigData.cameraInfo[0].sharpness = np.getValue() * 10;

									loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
								}
							});
							break;
						case 2:
							// The third row sets both levels back to the middle value, 50. It
							// opens no picker.
							mConfigData.cameraInfo[0].brightness = 50;
							mConfigData.cameraInfo[0].sharpness = 50;
							loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
							break;
					}		

				break;
			case 3:	// SD 카드 설정
				// Fifteen labels from 10 to 80 in steps of 5. With picker values 1 to 15, a ratio
				// is value * 5 + 5, so value 1 gives 10 and value 15 gives 80.
				String[] ratio_values = {"10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "60", "65", "70", "75", "80",};
				int min = 1, max = 15;
				switch (position) {
				case 1:	// Auto 녹화 사용 영역
					// Converts each ratio to its picker value. For example, a ratio of 20 gives
					// (20 - 5) / 5 = 3, and 3 * 5 + 5 = 20 converts it back.
					int remain_auto = (mConfigData.autoEventRatio - 5) / 5;
					int remain_park = (mConfigData.parkEventRatio - 5) / 5;
					// Caps this share so that the two editable shares leave at least 10 for the
					// first row. With park at 20, remain_park is 3 and max becomes 13, so auto can
					// reach at most 70 and 20 + 70 leaves 10.
					max = max - remain_park + min;

					Log.d(LOG_TAG, "remain_auto="+remain_auto+", remain_park="+remain_park);
					NumberPickerDialog.show(getActivity(), mRootView, SCFG_SDCARD[position], min, max, remain_auto, ratio_values, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							NumberPicker np = NumberPickerDialog.getNumberPicker((AlertDialog)dialog);
							mConfigData.autoEventRatio = np.getValue() * 5 + 5;

							loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
						}
					});
					break;
				case 2:	// 주차 녹화 사용 영역
					remain_auto = (mConfigData.autoEventRatio - 5) / 5;
					remain_park = (mConfigData.parkEventRatio - 5) / 5;
					// Same cap with the roles swapped: with auto at 30, remain_auto is 5 and max
					// becomes 11, so park can reach at most 60.
					max = max - remain_auto + min;

					Log.d(LOG_TAG, "remain_auto="+remain_auto+", remain_park="+remain_park);
					NumberPickerDialog.show(getActivity(), mRootView, SCFG_SDCARD[position], min, max, remain_park, ratio_values, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							NumberPicker np = NumberPickerDialog.getNumberPicker((AlertDialog)dialog);
							mConfigData.parkEventRatio = np.getValue() * 5 + 5;

							loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
						}
					});
					break;
				}
				
				break;
			}
		}
	}
	
	/**
	 * Column one is static, so it is built once from resources.
	 */
	private void loadMenu1List() {
		setStringsToListAdapter(CONFIGS, mLvMenu1Adapter);
		mLvMenu1Adapter.notifyDataSetChanged();
	}
	
	/**
	 * Records the group in mnSLvMenu1 before filling column two, because loadMenu3List depends on
	 * it. Index 0 fills the basic rows, 1 the system rows, and anything else the WiFi rows.
	 */
	private void loadMenu2List(int idx) {
		mnSLvMenu1 = idx;
		if (idx == 0)
			setStringsToListAdapter(BASIC_CONFIGS, mLvMenu2Adapter);
		else if (idx == 1)
			setStringsToListAdapter(SYSTEM_CONFIGS, mLvMenu2Adapter);
		else
			setStringsToListAdapter(WIFI_CONFIGS, mLvMenu2Adapter);

		// A selection of -1 clears the highlight, and column three is emptied. That way, a new
		// group never shows the old group's choices.
		mLvMenu2Adapter.select(-1);
		mLvMenu2Adapter.notifyDataSetChanged();
		
		mLvMenu3Adapter.clear();
		mLvMenu3Adapter.select(-1);
		mLvMenu2Adapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds column three for setting idx of the current group. It reads values straight from
	 * mConfigData, so it is called again after every picker change. It does nothing until a
	 * configuration has been loaded.
	 */
	private void loadMenu3List(int idx) {
		if(mConfigData != null) {
			String[] menuset = null;
			int select = -1;
			
			if(mnSLvMenu1 == 0){ // 환경설정
				switch (idx) {
				case 0:		// 이벤트/수동 녹화 설정
					menuset = BCFG_USE_EVENT_MODE;
					select = mConfigData.statusUseEventMode;
					break;
				case 1:		// 전방 카메라 화질
					menuset = BCFG_FRONT_CAMERA_QUILITY;
					select = mConfigData.statusFrontCameraQuility;
					break;
				case 2:	// 후방 카메라 화질
					menuset = BCFG_BACK_CAMERA_QUILITY;
					select = mConfigData.statusBackCameraQuility;
					break;
				case 3:	// 모션감지 감도 설정
					menuset = BCFG_MOTION_SENSITIVE;
					select = mConfigData.statusMotionSensitive;
					break;
				case 4:	// 주차모드 충격감도
					menuset = BCFG_IMPACT_SENSITIVE_PARKING;
					select = mConfigData.statusImpactSensitiveParking;
					break;
				case 5:	// 주행모드 충격감도
					menuset = BCFG_IMPACT_SENSITIVE_DRIVING;
					select = mConfigData.statusImpactSensitiveDriving;
					break;
				case 6:	// 스피커 볼륨
					menuset = BCFG_SPEAKER_VOLUME;
					// While the speaker is off, the first row is highlighted whatever volume is
					// stored.
					if (mConfigData.statusSpeakerOnOff == 0) 
						select = 0;
					else
						select = mConfigData.statusSpeakerVolume;
					break;
				case 7:	// 녹음 볼륨
					menuset = BCFG_MIC_VOLUME;
					if (mConfigData.statusMic == 0)
						select = 0;
					else
						select = mConfigData.statusMicVolume;
					break;
				case 8:	// 배터리 보호모드 전압
					menuset = BCFG_VOLTAGE;
					select = mConfigData.statusVoltage;
					break;
				case 9:	// 온도 보호
					menuset = BCFG_TEMP_PROTECT;
					select = mConfigData.tempProtect;
					break;
				case 10:	// LCD 꺼짐
					menuset = BCFG_LCD_SCREEN;
					select = mConfigData.statusLcdTime;
					break;
				case 11:	// 화면표시(OSD)
					menuset = BCFG_USE_OSD;
					select = mConfigData.statusUseOSD;
					break;
				case 12:	// 속도 유형
					menuset = BCFG_SPEED_TYPE;
					select = mConfigData.gpsConfigInfo.speed_type;
					break;
				case 13:	// LED 사용
					menuset = BCFG_USE_LED;
					select = mConfigData.statusUseLED;
					break;
				case 14:	// 저장채널
					menuset = BCFG_USE_DUAL_CHANNEL;
					select = mConfigData.statusUseDualChannel;
					break;
				case 15:	// 과속 경고
					menuset = BCFG_SPEED_ALARM;
					select = mConfigData.gpsConfigInfo.statusSpeedAlarmOnOff;
					break;
				case 16:	// dst
					menuset = BCFG_DAYLIGHT;
					select = mConfigData.statusDaylight;
					break;
				case 17:	// 언어
					menuset = BCFG_LANGUAGE;
					select = mConfigData.devInfo.language;
					break;
				case 18:	// WIFI
					menuset = BCFG_WIFI;
					select = mConfigData.statusWifi;
					break;
				case 19:	// 사고 경고 속도
					menuset = BCFG_ADAS_SPEED;
					select = mConfigData.adas_info.adas_run_speed;
					break;
				case 20:	// 사고 경고
					menuset = BCFG_ADAS_WARING;
					select = mConfigData.adas_info.adas_warning;
					break;
				case 21:	// 선행 차량 출발 알림
					menuset = BCFG_NOT_SUPPORTED;
					select = mConfigData.adas_info.adas_fvsa;
					break;
				// Settings beyond the known indices show the not-supported list with nothing
				// highlighted.
				default:
					menuset = BCFG_NOT_SUPPORTED;
					break;
				}

				if (menuset != null) {
					setStringsToListAdapter(menuset, mLvMenu3Adapter);
					mLvMenu3Adapter.select(select);
					mLvMenu3Adapter.notifyDataSetChanged();
				}
			}
			
			else if(mnSLvMenu1 == 1){ // 설정
				String[] disp_values = {"-5", "-4", "-3", "-2", "-1", "0", "+1", "+2", "+3", "+4", "+5"};
				
				switch (idx) {
				case 0:		// 시간대 설정
					mLvMenu3Adapter.clear();
					// Builds a single summary row, such as a timeZone of -5 giving "... : -05:00".
					// Clicking it opens the picker instead of choosing a row, so nothing is
					// highlighted.
					StringBuffer sb = new StringBuffer();
					sb.append(SYSTEM_CONFIGS[0] + " : ");
					if (mConfigData.timeZone >= 0)
						sb.append("+");
					else
						sb.append("-");
					// Math.abs is used because the sign has already been appended. Without it,
					// negative zones would print two minus signs.
					sb.append(String.format("%02d:00", Math.abs(mConfigData.timeZone)));
					mLvMenu3Adapter.add(new ConfigListAdapter.Item(sb.toString()));					
					select = -1;
					break;
				case 1:		// 썸머타임 설정
					menuset = SCFG_IS_DSP;
					select = mConfigData.statusIsDST;
					setStringsToListAdapter(menuset, mLvMenu3Adapter);
					break;
				case 2:	// 카메라 밝기 설정
					String disp_val = null;
					menuset = SCFG_SENSOR;
					mLvMenu3Adapter.clear();

					for(int i=0; i<menuset.length; i++) {
						disp_val = null;
						switch (i) {
						case 0:
							// Shows each stored level as its label, with level / 10 indexing
							// disp_values. The third row stays a plain label that triggers the
							// reset.
							disp_val = menuset[i] + " : " + disp_values[mConfigData.cameraInfo[0].brightness / 10];
							break;
						case 1:
							disp_val = menuset[i] + " : " + disp_values[mConfigData.cameraInfo[0].sharpness / 10];
							break;
						case 2:
							disp_val = menuset[i] ;
							break;
						}

						if (disp_val != null)
							mLvMenu3Adapter.add(new ConfigListAdapter.Item(disp_val));
					}
					break;
				case 3:	// SD 카드 설정
					menuset = SCFG_SDCARD;
					mLvMenu3Adapter.clear();
					
					for(int i=0; i<menuset.length; i++) {
						disp_val = null;
						boolean enable = true;
						switch (i) {
						case 0:
							// The first row is derived and disabled. For example, auto 20 and park
							// 30 leave 100 - 20 - 30 = 50.
							disp_val = menuset[i] + " : " + (100 - mConfigData.autoEventRatio - mConfigData.parkEventRatio);
							enable = false;
							break;
						case 1:
							disp_val = menuset[i] + " : " + mConfigData.autoEventRatio;
							break;
						case 2:
							disp_val = menuset[i] + " : " + mConfigData.parkEventRatio;
							break;
						}

						if (disp_val != null)
							mLvMenu3Adapter.add(new ConfigListAdapter.Item(disp_val, enable));
					}
					break;
				}
				// Also runs for the picker rows with select left at -1, so no row in those lists
				// stays highlighted.
				mLvMenu3Adapter.select(select);
				mLvMenu3Adapter.notifyDataSetChanged();
			}
		}	
	}
	
	/**
	 * Replaces the adapter's rows with one row per string. A null array leaves the rows unchanged,
	 * and the caller still has to notify the adapter.
	 */
	private void setStringsToListAdapter(String[] arr, ConfigListAdapter adapter) {
		if(arr != null) {
			adapter.clear();
			for(int i=0; i<arr.length; i++) {
				adapter.add(new ConfigListAdapter.Item(arr[i]));
			}
		}
	}
		
	/**
	 * Fetches the device configuration on a pool thread and replaces mConfigData with the result.
	 * On failure it leaves the screen. If initialize is true, it applies defaults to the newly
	 * loaded object and the user must send them to keep them.
	 */
	private void loadConfigurationFromFTP(boolean initialize) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Any open progress dialog is replaced, so only one is ever referenced here.
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage(getResources().getString(R.string.cfg_loading));
				mProgressDialog.show();
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				// This runs off the UI thread. mConfigData is swapped here while UI handlers may
				// still read the old object.
				mConfigData = ConfigManager.loadConfigurationFromFTP(mFWVerBlackbox.model);
				return mConfigData != null;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if(!this.isCancelled()) {
					if(mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					
					// Renders the first group before the result is checked, so the lists are
					// refreshed on success and on failure alike.
					onItemClickMenu1(0);
					
					if(result == false) {
						if (getActivity() != null)
						Toast.makeText(getActivity(), getResources().getString(R.string.cfg_dlg_pwd_fail), Toast.LENGTH_SHORT).show();
						if (getFragmentManager() != null)
						getFragmentManager().popBackStack();
					} else {
						// Defaults are applied only after a successful fetch. On failure there is
						// no object to apply them to. The first group is then rendered again.
						if(initialize == true) {
							ConfigManager.setConfigurationDefault(mConfigData);
							onItemClickMenu1(0);
						}
						
						if (getActivity() != null)
						Toast.makeText(getActivity(), getResources().getString(R.string.cfg_loading_completed), Toast.LENGTH_SHORT).show();
					}
					super.onPostExecute(result);
				}
			}
		};
		// The pool executor lets this run alongside other tasks instead of waiting behind the
		// serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Uploads the whole edited configuration on a pool thread. A negative result means failure,
	 * and the screen is left once. Otherwise, the screen pops twice and drops the WiFi link.
	 */
	private void saveConfigurationToFTP() {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage(getResources().getString(R.string.cfg_saving));
				mProgressDialog.show();
			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				// mConfigData is read from this worker thread while the progress dialog covers the
				// UI.
				return ConfigManager.saveConfigurationToFTP(mConfigData, mFWVerBlackbox.model);
			}
			
			@Override
			protected void onPostExecute(final Integer result) {
				// Defers the UI work to the fragment's view queue rather than doing it inline in
				// onPostExecute. A screen already left has no view and nothing to update.
				if (getView() == null) return;
				getView().post(new Runnable() {
					@Override
					public void run() {
						if(mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}

						// Only negative codes count as errors; zero and positive codes are treated
						// as success.
						if (result < 0) {
							Log.d(LOG_TAG, "saveConfigurationToFTP() onPostExecute : ret = " + result);
							if (getActivity() != null) {
								Toast.makeText(getActivity(), getResources().getString(R.string.cfg_save_err), Toast.LENGTH_SHORT).show();
								getFragmentManager().popBackStack();
							}
						} else {
							if (getActivity() != null)
								Toast.makeText(getActivity(), getResources().getString(R.string.cfg_save_ok), Toast.LENGTH_SHORT).show();

							// On success, popping twice removes this screen and the entry beneath
							// it, the same as the format and password flows, before the WiFi link
							// is dropped.
							getFragmentManager().popBackStack();
							getFragmentManager().popBackStack();
							mWifiConnector.disConnectValidSSID();
						}
					}
				});
				super.onPostExecute(result);
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
