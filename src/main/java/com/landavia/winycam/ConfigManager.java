/*
 * Exchanges the device configuration file between the phone and the camera over FTP, turning it
 * into a ConfigData through native code. Loading creates the download folder, deletes any old
 * local copy, downloads the file chosen by the status value, and parses it only if a file now
 * exists. Saving goes the other way: native code writes the update file, it is uploaded, and a
 * finish command is then sent on its own thread. The small command helpers each open a
 * CommandSocket on a new thread, so callers never wait for them.
 */
package com.landavia.winycam;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class ConfigManager {

	private static final String LOG_TAG = "CONFIG";

	/**
	 * Values written by setConfigurationDefault, and the only place this class uses them.
	 */
	public static final int BCFG_USE_EVENT_MODE_DEFAULT = 0;
	public static final int SCFG_SDCARD_PARK_EVT_RATIO_DEFAULT = 20;
	public static final int SCFG_SDCARD_AUTO_EVT_RATIO_DEFAULT = 30;
	public static final int BCFG_FRONT_CAMERA_QUILITY_DEFAULT = 2;
	public static final int BCFG_BACK_CAMERA_QUILITY_DEFAULT = 2;
	public static final int BCFG_MOTION_SENSITIVE_DEFAULT = 3;
	public static final int BCFG_IMPACT_SENSITIVE_DRIVING_DEFAULT = 3;
	public static final int BCFG_IMPACT_SENSITIVE_PARKING_DEFAULT = 3;
	public static final int BCFG_SPEAKER_VOLUME_DEFAULT = 2;
	public static final int BCFG_MIC_VOLUME_DEFAULT = 2;
	public static final int BCFG_VOLTAGE_DEFAULT = 5;
	public static final int BCFG_SCREEN_SAVER_DEFAULT = 0;
	public static final int BCFG_SCREEN_LCD_TIME_DEFAULT = 1;
	public static final int BCFG_USE_OSD_DEFAULT = 1;
	public static final int BCFG_USE_LED_DEFAULT = 1;
	public static final int BCFG_USE_DUAL_CHANNEL_DEFAULT = 1;
	public static final int BCFG_SPEED_ALARM_DEFAULT = 0;
	public static final int BCFG_SPEED_TYPE_DEFAULT = 0;
	public static final int BCFG_DAYLIGHT_DEFAULT = 0;
	public static final int BCFG_ADAS_SPEED = 0;
	public static final int BCFG_ADAS_WARING = 0;
	public static final int BCFG_ADAS_FVSA = 0;
	public static final int BCFG_ADAS_LDWSSET_HEIGHT = 106;
	public static final int SCFG_TIME_ZONE_DEFAULT = 8;
	public static final int SCFG_IS_DSP_DEFAULT = 0;
	public static final int SCFG_SENSOR_DEFAULT = 50;
	public static final int BCFG_LANGUAGE = 1;
	public static final int BCFG_TEMP_PROTECT = 1;
	public static final int BCFG_WIFI_DEFAULT = 0;

	/**
	 * Implemented in the configdat library loaded by the static block, so it can only be called
	 * after this class has initialised.
	 */
	private static native ConfigData nativeLoadConfig(String filePath);

	/**
	 * Gets both the downloaded file path and the path to write. saveConfigurationToFTP treats any
	 * negative result as failure and stops before using the network.
	 */
	private static native int nativeSaveOemConfig(ConfigData data, String downloadPath, String updatePath);

	/**
	 * The status value picks both the remote file name and the local path through WinySingleton.
	 * The result is null when login or the reply check fails, or when the file did not arrive whole.
	 */
	public static ConfigData loadConfigurationFromFTP(int status) {
		ConfigData ret = null;

		// if download path does not exist, create it.
		File _downloadDir = new File(MyApplication.DOWNLOAD_PATH);
		if (!_downloadDir.exists()) {
			_downloadDir.mkdirs();
		}

		// if target config file exists, delete it.
		File _outputCfgFile = new File(WinySingleton.getInstance().getDownloadFullPath(status));
		// Deleting first ties the existence check after the transfer to this attempt only.
		// Otherwise a file from an earlier download could be parsed after a failed connect.
		if (_outputCfgFile.exists()) {
			_outputCfgFile.delete();
		}

		FTPClient _ftpClient = new FTPClient();
		boolean loginOk = false;
		boolean received = false;
		OutputStream outputStream = null;
		try {
			_ftpClient.connect(MyApplication.CAMERA_ADDRESS);
			// An early return here still runs the finally block, so the connection is still
			// closed.
			if (_ftpClient.login("anonymous", "")) {
				loginOk = true;
				// download configuration file
				int reply = _ftpClient.getReplyCode();
				// check operation is successful
				if (FTPReply.isPositiveCompletion(reply)) {

					// Passive mode and binary type are set before the transfer, so the file's
					// bytes arrive unchanged.
					_ftpClient.enterLocalPassiveMode();
					outputStream = new FileOutputStream(_outputCfgFile);

					_ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
					received = _ftpClient.retrieveFile(WinySingleton.getInstance().getConfigurationName(status), outputStream);

				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Cleanup order is: close the stream, log out only if login worked, then disconnect.
			// Each step catches its own IOException so that a later step still runs.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (loginOk) {
				try {
					_ftpClient.logout();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				if (_ftpClient.isConnected()) {
					_ftpClient.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Example: if connect throws or the camera refuses the file, nothing was received, so null
		// is returned without calling native code.
		if (received && _outputCfgFile.exists()) {
			ret = nativeLoadConfig(_outputCfgFile.getAbsolutePath());
		}

		return ret;

	}

	/**
	 * Returns 0 on upload, the native result if it is negative, -10 for a failed login, -11 for a
	 * bad reply or a refused upload, -12 for a socket error and -13 for another IO error.
	 */
	public static int saveConfigurationToFTP(ConfigData data, int status) {

		int ret = 0;
		String downloadFullPath = WinySingleton.getInstance().getDownloadFullPath(status);
		String uploadFullPath = WinySingleton.getInstance().getUpdateFullPath(status);

		ret = nativeSaveOemConfig(data, downloadFullPath, uploadFullPath);
		Log.d(LOG_TAG, "nativeSaveOemConfig ret = " + ret);

		// This early return happens before the try block, so no finish command is sent in this
		// case.
		if (ret < 0)
			return ret;

		FTPClient _ftpClient = new FTPClient();
		boolean loginOk = false;
		InputStream inputStream = null;
		try {
			_ftpClient.connect(MyApplication.CAMERA_ADDRESS);
			if (_ftpClient.login("anonymous", "")) {
				loginOk = true;

				// upload configuration file
				int reply = _ftpClient.getReplyCode();
				// check operation is successful
				if (FTPReply.isPositiveCompletion(reply)) {

					_ftpClient.enterLocalPassiveMode();
					File _file = new File(uploadFullPath);
					inputStream = new FileInputStream(_file);

					_ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
					// Only the file name is sent, so the file lands in the server's current
					// directory.
					if (!_ftpClient.storeFile(_file.getName(), inputStream))
						return -11;
					// Returning from inside try still runs the finally block, so the finish
					// command follows a successful upload as well.
					return 0;

				} else {
					return -11;
				}

			} else {
				return -10;
			}
		} catch (SocketException e) {
			// Catching the error here lets the method fall through to return this code after the
			// cleanup has run.
			ret = -12;
			e.printStackTrace();
		} catch (IOException e) {
			ret = -13;
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (loginOk) {
				try {
					_ftpClient.logout();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				if (_ftpClient.isConnected()) {
					_ftpClient.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Runs for every outcome past the native save. It returns at once because the command
			// is sent on its own thread.
			sendFinishCmd();
		}

		return ret;
	}

	/**
	 * Fire-and-forget: the caller gets no result, and errors are only printed. The one-second
	 * sleep delays only the worker thread and its end log.
	 */
	public static void sendAccessSDCmd() {
		// Send Access SDCard Cmd
		Thread updateSDThread = new Thread(new Runnable() {
			@Override
			public void run() {

				CommandSocket client = new CommandSocket();
				try {
					Log.d(LOG_TAG, "sendAccessSDCmd start");
					client.sendAccessSDCmd();
					Thread.sleep(1000);
					Log.d(LOG_TAG, "sendAccessSDCmd end");
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		updateSDThread.start();
	}

	/**
	 * Sends the configuration command through CommandSocket.sendCFGCmd on a new thread.
	 */
	public static void sendFinishCmd() {
		// Send Finish Cmd
		Thread finishThread = new Thread(new Runnable() {
			@Override
			public void run() {

				CommandSocket client = new CommandSocket();
				try {
					client.sendCFGCmd();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

		finishThread.start();
	}

	/**
	 * Same pattern as the other helpers: one new CommandSocket per call, with no retry.
	 */
	public static void sendRearCamCmd() {
		// Send Rear Cam Cmd
		Thread rearcamThread = new Thread(new Runnable() {
			@Override
			public void run() {

				CommandSocket client = new CommandSocket();
				try {
					Log.d(LOG_TAG, "sendRearCamCmd start");
					client.sendRearCamCmd();
					Log.d(LOG_TAG, "sendRearCamCmd end");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

		rearcamThread.start();
	}

	/**
	 * Overwrites the fields in place and needs gpsConfigInfo, adas_info and cameraInfo to be
	 * non-null. Only cameraInfo[0] gets sensor defaults, so other cameras keep their values. The
	 * speaker and mic switches are set to 1 directly rather than from a constant.
	 */
	public static void setConfigurationDefault(ConfigData data) {

		data.statusUseEventMode = BCFG_USE_EVENT_MODE_DEFAULT;
		data.statusFrontCameraQuility = BCFG_FRONT_CAMERA_QUILITY_DEFAULT;
		data.statusBackCameraQuility = BCFG_BACK_CAMERA_QUILITY_DEFAULT;
		data.statusMotionSensitive = BCFG_MOTION_SENSITIVE_DEFAULT;
		data.statusImpactSensitiveParking = BCFG_IMPACT_SENSITIVE_PARKING_DEFAULT;
		data.statusImpactSensitiveDriving = BCFG_IMPACT_SENSITIVE_DRIVING_DEFAULT;
		data.statusSpeakerOnOff = 1;
		data.statusSpeakerVolume = BCFG_SPEAKER_VOLUME_DEFAULT;
		data.statusMic = 1;
		data.statusMicVolume = BCFG_MIC_VOLUME_DEFAULT;
		data.statusVoltage = BCFG_VOLTAGE_DEFAULT;
		data.tempProtect = BCFG_TEMP_PROTECT;
		data.screenSaver = BCFG_SCREEN_SAVER_DEFAULT;
		data.statusLcdTime = BCFG_SCREEN_LCD_TIME_DEFAULT;
		data.statusUseOSD = BCFG_USE_OSD_DEFAULT;
		data.statusUseLED = BCFG_USE_LED_DEFAULT;
		data.statusUseDualChannel = BCFG_USE_DUAL_CHANNEL_DEFAULT;

		data.gpsConfigInfo.statusSpeedAlarmOnOff = BCFG_SPEED_ALARM_DEFAULT;
		data.gpsConfigInfo.speed_type = BCFG_SPEED_TYPE_DEFAULT;
		data.statusDaylight = BCFG_DAYLIGHT_DEFAULT;

		data.adas_info.adas_run_speed = BCFG_ADAS_SPEED;
		data.adas_info.adas_warning = BCFG_ADAS_WARING;
		data.adas_info.adas_fvsa = BCFG_ADAS_FVSA;
		data.adas_info.adas_ldwsset_height = BCFG_ADAS_LDWSSET_HEIGHT;

		data.timeZone = SCFG_TIME_ZONE_DEFAULT;
		data.statusIsDST = SCFG_IS_DSP_DEFAULT;
		data.cameraInfo[0].brightness = SCFG_SENSOR_DEFAULT;
		data.cameraInfo[0].contrast = SCFG_SENSOR_DEFAULT;
		data.cameraInfo[0].sharpness = SCFG_SENSOR_DEFAULT;
	}

	static {
		// Loading happens once, when the class initialises. If the library is missing,
		// System.loadLibrary throws UnsatisfiedLinkError and the class fails to initialise.
		System.loadLibrary("configdat");
	}
}
