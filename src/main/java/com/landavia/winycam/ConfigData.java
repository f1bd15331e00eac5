package com.landavia.winycam;

/*
 * The camera's settings as the configdat library reads them from setup.cfg and writes them to
 * setup.update: one int field per setting, named as in the file. The nested objects are made with
 * the object, so defaults can be applied to a fresh one.
 */
public class ConfigData {
	public static class GpsConfigInfo {
		public int statusSpeedAlarmOnOff;
		public int speed_type;
	}

	public static class AdasInfo {
		public int adas_run_speed;
		public int adas_warning;
		public int adas_fvsa;
		public int adas_ldwsset_height;
	}

	public static class DevInfo {
		public int language;
	}

	public static class CameraInfo {
		public int brightness;
		public int contrast;
		public int sharpness;
	}

	public int statusUseEventMode;
	public int statusFrontCameraQuility;
	public int statusBackCameraQuility;
	public int statusMotionSensitive;
	public int statusImpactSensitiveParking;
	public int statusImpactSensitiveDriving;
	public int statusSpeakerOnOff;
	public int statusSpeakerVolume;
	public int statusMic;
	public int statusMicVolume;
	public int statusVoltage;
	public int tempProtect;
	public int screenSaver;
	public int statusLcdTime;
	public int statusUseOSD;
	public int statusUseLED;
	public int statusUseDualChannel;
	public int statusDaylight;
	public int statusWifi;
	public int timeZone;
	public int statusIsDST;
	public int autoEventRatio;
	public int parkEventRatio;

	public GpsConfigInfo gpsConfigInfo = new GpsConfigInfo();
	public AdasInfo adas_info = new AdasInfo();
	public DevInfo devInfo = new DevInfo();
	/** [0] the front camera, [1] the rear. */
	public CameraInfo[] cameraInfo = { new CameraInfo(), new CameraInfo() };
}
