package com.landavia.winycam;

/*
 * A firmware file: its name, the version read from that name, and where it can be downloaded.
 */
public class FWInfo {
	public String fw_filename;
	public FWVersion fw_ver;
	public String fw_download_uri;
}
