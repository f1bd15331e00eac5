/*
 * Finds, checks, compares and uploads camera firmware images. One shared instance from getInstance
 * holds the firmware version the camera reported, which other screens read back. readFWs lists
 * local candidates ordered so index 0 is used as the newest, and getFWVersion and checkFirmware
 * parse and vet that name. getServerFWInfo reads the latest file name from an HTTP page.
 * uploadFirmware pushes a file to the camera over anonymous FTP and then fires the finish command
 * on a background thread.
 */
package com.landavia.winycam;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FWManager {
	private static final String LOG_TAG = FWManager.class.getSimpleName();

	/**
	 * Created lazily on first use; every getInstance caller shares it and so shares the stored
	 * camera version.
	 */
	private static FWManager mFWManager = null;
	/**
	 * Version reported by the camera; null until setBlackBoxFWVersion is called, and read by the
	 * update screen.
	 */
	private FWVersion mBlackBoxFWVersion;

	private FWManager(){

	}

	public static FWManager getInstance() {
		if (mFWManager == null)
			mFWManager = new FWManager();
		return mFWManager;
	}

	public void setBlackBoxFWVersion(FWVersion ver) {
		mBlackBoxFWVersion = ver;
	}
	public FWVersion getBlackBoxFWVersion() {
		return mBlackBoxFWVersion;
	}

	/**
	 * Parses the dot-separated fields after the last underscore, cutting the four-character
	 * extension: a name ending "_1.2.34.bin" gives major 1, minor 2, build_date 34. Returns null
	 * if isFWFile fails or fewer than three fields exist; a non-numeric field makes parseInt
	 * throw.
	 */
	public FWVersion getFWVersion(String filename) {
		FWVersion fwver = null;
		if(isFWFile(filename)){
			int idx = filename.lastIndexOf('_') + 1;
			String[] version_detail = filename.substring(idx, filename.length() - 4).split("\\.");
			if ( version_detail.length >= 3 ) {
				fwver = new FWVersion();			
				fwver.major 	= Integer.parseInt(version_detail[0]);
				fwver.minor 	= Integer.parseInt(version_detail[1]);
				fwver.build_date 	= Integer.parseInt(version_detail[2]);
			}
		} 
		return fwver;
	}

	public boolean checkFirmware(String filename){
		boolean result = false;

		if(isFWFile(filename)){
			int type = WinySingleton.getInstance().getModelType();

			// Runs from after the first underscore to before the extension, so it still contains
			// the version digits and only its leading part is compared below.
			int divIdx1 = filename.indexOf('_') + 1;
			String project = filename.substring(divIdx1, filename.length() - 4);

			Log.d(LOG_TAG, "ModelType:"+type +" Project:"+project);
			if(type == MyApplication.MODEL_TYPE2 && project.startsWith(MyApplication.PROJECT_TYPE2)){
				result = true;
			}
		}

		return result;
	}

	public FWInfo getCurrentDownloadedFWInfo() {
		FWInfo fw_info = null;
		File[] fws = readFWs();
		if(fws != null && fws.length != 0) {
			String fname = fws[0].getName(); 
			FWVersion fw_ver = getFWVersion(fname);
			if(fw_ver != null) {
				fw_info = new FWInfo();
				fw_info.fw_filename = fname;
				fw_info.fw_ver = fw_ver;
			}
		}
		return fw_info;
	}

	/**
	 * Returns null for a null locale, a non-200 status or no matching line; protocol and I/O
	 * errors are printed and yield null. The locale is only null-checked.
	 */
	public FWInfo getServerFWInfo(Locale locale) {
		FWInfo fw_info = null;

		if(locale == null)
			return null;

		HttpClient httpclient = new DefaultHttpClient();
		BufferedReader in = null;
		try {
			String fw_download_uri_prefix = WinySingleton.getInstance().getDownloadURI() + "/";
			String fw_latest_version_check_uri = fw_download_uri_prefix + MyApplication.FW_VER_CHECK_HTML;
			Log.d(LOG_TAG, "fw_latest_version_check_uri = " + fw_latest_version_check_uri);
			HttpGet request = new HttpGet(fw_latest_version_check_uri);
			HttpResponse response = httpclient.execute(request);

			int code = response.getStatusLine().getStatusCode();
			Log.d(LOG_TAG, "http response code = " + code);
			if(code != 200)
				return null;

			InputStream content = response.getEntity().getContent();
			in = new BufferedReader(new InputStreamReader(content));

			// Scan at most the first 4 lines for the firmware file name
			String line = null;
			// Reads at most four lines, stopping at the first starting with "bb_WB"; the loop can
			// also end on a fourth non-matching line, hence the check below.
			int index = 0;
			do {
				line = in.readLine();
				Log.d(LOG_TAG, "line = " + line);
				if(line == null || line.startsWith("bb_WB"))
					break;
				index++;

			} while ( index < 4);

			if(line==null || !line.startsWith("bb_WB")){
				Log.d(LOG_TAG, "buffer read error");
				return null;
			}else{
				// The prefix must sit at column zero because it is checked before trimming; the
				// HTML line break is stripped to leave a bare file name.
				line =  line.trim().replace("<br>", "");
			}

			fw_info = new FWInfo();
			fw_info.fw_filename = line;
			fw_info.fw_ver = getFWVersion(line);
			fw_info.fw_download_uri = fw_download_uri_prefix + line;

			Log.d(LOG_TAG, "fw_info.fw_download_uri = " + fw_info.fw_download_uri);

		} catch (ClientProtocolException e) { 
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Also runs on the early returns, so the reader and connection are released on every
			// path.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			httpclient.getConnectionManager().shutdown();
		}

		return fw_info;
	}

	/**
	 * Keeps regular files passing isFWFile. File ordering compares path strings, so after the
	 * reverse sort the name sorting last alphabetically comes first. If listFiles returns null for
	 * a missing directory, the sort throws NullPointerException and null is returned.
	 */
	public File[] readFWs() {
		File[] arrFiles;
		File fpath = new File(MyApplication.getFirmwarePath());
		arrFiles = fpath.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if(pathname.isFile()) {
					String filename = pathname.getName();
					if(isFWFile(filename)){
						return true;
					}					
				}
				return false;
			}
		});
		try{
			Arrays.sort(arrFiles, Collections.reverseOrder());	
		}catch(NullPointerException e){
			arrFiles = null;
		}
		
		return arrFiles;
	}

	/**
	 * Needs an extension after the last dot that is exactly lowercase "bin" and a name starting
	 * with PREFIX_WINYCAM; a name with no dot or ending in a dot is rejected early.
	 */
	public boolean isFWFile(String filename){
		boolean result = false;
		int pnt = filename.lastIndexOf('.');
		if(pnt!=-1){
			if(pnt != filename.length() - 1){
				String ext = filename.substring(pnt + 1);
				if(ext.equals("bin")){
					String prefix = MyApplication.PREFIX_WINYCAM;
					String strSubString = filename.substring(0, prefix.length());
					Log.d(LOG_TAG, "filename : " + filename +  ", prefix : " + strSubString);
					if(strSubString.equals(prefix))
						result = true;
				}
			}
		}
		return result;
	}

	// Returns 1 if fw2 is newer, 0 if equal, -1 if fw1 is newer
	public int versionCompair(FWVersion fw1, FWVersion fw2){
		// Decides at the first differing field: for fw1 1.2.30 and fw2 1.3.5 the minor fields
		// differ, giving 1.
		int ret = -1;

		if (fw1.major > fw2.major) 		ret = -1;
		else if (fw1.major < fw2.major) ret = 1;
		else {
			if (fw1.minor > fw2.minor) 			ret = -1;
			else if (fw1.minor < fw2.minor) 	ret = 1;
			else {
				if (fw1.build_date > fw2.build_date) 		ret = -1;
				else if (fw1.build_date < fw2.build_date) 	ret = 1;
				else 										ret = 0;
			}
		}

		return ret;
	}

	/**
	 * False for a null file, failed login, non-positive reply or I/O error. Passive mode and
	 * binary type are set before storeFile, which keeps the local file name.
	 */
	public boolean uploadFirmware(File fw) {
		boolean result = false;
		if(fw != null) {
			FTPClient ftp = new FTPClient();
			boolean login 		= false;
			InputStream in 	= null;
			try{
				ftp.connect(MyApplication.CAMERA_ADDRESS);
				login = ftp.login("anonymous", "");
				if(login){
					int reply = ftp.getReplyCode();
					if (FTPReply.isPositiveCompletion(reply)) {
						ftp.enterLocalPassiveMode();
						in = new FileInputStream(fw);
						ftp.setFileType(FTP.BINARY_FILE_TYPE);
						result = ftp.storeFile(fw.getName(), in);
					}	
				}
			} catch (SocketException e) { e.printStackTrace(); 
			} catch (IOException e) 	{ e.printStackTrace();
			} finally {
				if(in!=null)
					try { in.close(); 		} catch (IOException e) { e.printStackTrace(); }
				if(login)
					try { ftp.logout(); 	} catch (IOException e) { e.printStackTrace(); }
				try {
					if (ftp.isConnected())	ftp.disconnect();
				} catch (IOException e) 	{ e.printStackTrace(); }

				// Sent for any non-null file, whether or not the transfer succeeded.
				sendFinishCmd();
			}
		}

		return result;
	}

	/**
	 * A new thread keeps the caller from waiting on the socket; errors are only printed.
	 */
	public static void sendFinishCmd() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				CommandSocket sock = new CommandSocket();
				try {
					sock.sendFWCmd();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}		
		});
		t.start();
	}

	/**
	 * Uses the first three characters, ignoring case: INF gives N, EVT or MAN give E, anything
	 * else P. Shorter names make substring throw.
	 */
	public FileListAdapter.Item.Type getType(String name){
		FileListAdapter.Item.Type types = FileListAdapter.Item.Type.N;
		String filePrefix = name.substring(0, 3);
		if(filePrefix.equalsIgnoreCase("INF")){
			types = FileListAdapter.Item.Type.N;
		}else if(filePrefix.equalsIgnoreCase("EVT") ||
				filePrefix.equalsIgnoreCase("MAN")){
			types = FileListAdapter.Item.Type.E;
		}else{
			types = FileListAdapter.Item.Type.P;
		}

		return types;
	}
}
