/*
 * Lists the recordings on the camera's SD card, read from MyApplication.VOD_LIST_URL (one file
 * name a line), filtered by the N, E and P boxes as in the download list. A tap checks a row; Play
 * plays the checked recordings from the camera, and Download copies them by FTP into
 * MyApplication.DOWNLOAD_PATH after the SD access command.
 */
package com.landavia.winycam;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.blaupunkt.dashcam.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import kr.co.greenia.widget.ImageCheckBox;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Rows come from the camera's list over HTTP in a background task. The N, E and P boxes choose
 * which types are fetched again, while the row check marks live on FileListAdapter.Item objects
 * that a reload replaces. Play and Download both act on the rows that are checked at that moment.
 */
public class VODListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private FileListAdapter mVodListAdapter;
	private ImageCheckBox mCbN, mCbE, mCbP;
	private MenuFragment mParentFragment;
	/**
	 * Used in readVodList to sort each file name into type N, E or P through getType.
	 */
	private FWManager mFWManager = FWManager.getInstance();

	/**
	 * A public constructor with no arguments, as the platform needs to create the fragment again;
	 * mParentFragment stays null in that case.
	 */
	public VODListFragment() {
	}

	public VODListFragment(MenuFragment parent) {
		mParentFragment = parent;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_vod_list, container, false);
		for (int id : new int[] { R.id.btn_back, R.id.btn_play, R.id.btn_download }) {
			((Button) rootView.findViewById(id)).setOnClickListener(this);
		}
		mCbN = (ImageCheckBox) rootView.findViewById(R.id.cb_n);
		mCbE = (ImageCheckBox) rootView.findViewById(R.id.cb_e);
		mCbP = (ImageCheckBox) rootView.findViewById(R.id.cb_p);
		// All three boxes start checked, so the first load lists every recording of type N, E or
		// P.
		for (ImageCheckBox cb : new ImageCheckBox[] { mCbN, mCbE, mCbP }) {
			cb.setOnClickListener(this);
			cb.setCheck(true);
		}

		ListView lv = (ListView) rootView.findViewById(R.id.lv_vodlist);
		mVodListAdapter = new FileListAdapter(getActivity());
		lv.setAdapter(mVodListAdapter);
		lv.setOnItemClickListener(this);

		// Starts the load; the list stays empty until the background task posts its result.
		readVodList();
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handling of the player's result is shared with the download list; resultCode is
		// PlayerActivity's RESULT_LIVE_VIEW (1), RESULT_VOD_VIEW (2) or RESULT_CAMERA_LOST (4).
		DownloadListFragment.actOnPlayerResult(this, mParentFragment, resultCode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				getFragmentManager().popBackStack();
				break;
			case R.id.btn_play: {
				ArrayList<String> urls = new ArrayList<String>();
				// Uses the HTTP path of each checked row, in the order the rows are shown.
				for (FileListAdapter.Item item : checkedItems()) {
					urls.add(item.path);
				}
				if (urls.isEmpty()) {
					Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getActivity(), PlayerActivity.class);
					intent.putExtra("src", urls.toArray(new String[0]));
					// Mode 1 marks these as recordings on the camera, so PlayerActivity finishes
					// with RESULT_CAMERA_LOST on a playback error instead of moving on to the next
					// file.
					intent.putExtra("mode", 1);
					// The request code is not looked at in onActivityResult.
					startActivityForResult(intent, 0);
				}
				break;
			}
			case R.id.btn_download: {
				ArrayList<FileListAdapter.Item> items = checkedItems();
				if (items.isEmpty()) {
					Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
				} else {
					// The SD access command comes before the transfer, as the FTP copy needs it.
					ConfigManager.sendAccessSDCmd();
					downloadAsync(items);
				}
				break;
			}
			case R.id.cb_n:
				// A toggle fetches the whole list again, which also clears every row's check mark
				// because new items replace the old ones.
				mCbN.setCheck(!mCbN.isChecked());
				readVodList();
				break;
			case R.id.cb_e:
				mCbE.setCheck(!mCbE.isChecked());
				readVodList();
				break;
			case R.id.cb_p:
				mCbP.setCheck(!mCbP.isChecked());
				readVodList();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileListAdapter.Item item = (FileListAdapter.Item) mVodListAdapter.getItem(position);
		// The check state is kept on the item itself, and the redraw shows the change.
		item.check = !item.check;
		mVodListAdapter.notifyDataSetChanged();
	}

	private ArrayList<FileListAdapter.Item> checkedItems() {
		ArrayList<FileListAdapter.Item> items = new ArrayList<FileListAdapter.Item>();
		for (int i = 0; i < mVodListAdapter.getCount(); i++) {
			FileListAdapter.Item item = (FileListAdapter.Item) mVodListAdapter.getItem(i);
			if (item.check) {
				items.add(item);
			}
		}
		return items;
	}

	private void readVodList() {
		// The three box states are read here on the main thread and captured as finals, so the
		// background filter uses the state at the moment of the tap.
		final boolean n = mCbN.isChecked(), e = mCbE.isChecked(), p = mCbP.isChecked();
		new AsyncTask<Void, Void, ArrayList<FileListAdapter.Item>>() {
			@Override
			protected ArrayList<FileListAdapter.Item> doInBackground(Void... params) {
				ArrayList<FileListAdapter.Item> items = new ArrayList<FileListAdapter.Item>();
				HttpClient httpclient = new DefaultHttpClient();
				try {
					HttpResponse response = httpclient.execute(new HttpGet(MyApplication.VOD_LIST_URL));
					if (response.getStatusLine().getStatusCode() != 200) {
						// A status other than 200 gives null, which onPostExecute shows as the
						// load error; the finally block still shuts the client down.
						return null;
					}
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					String line;
					while ((line = in.readLine()) != null) {
						line = line.trim();
						// Each line is trimmed first, so surrounding spaces do not hide a name;
						// blank lines and names not ending in .avi are skipped.
						if (!line.endsWith(".avi")) {
							continue;
						}
						FileListAdapter.Item item = new FileListAdapter.Item();
						item.name = line;
						// path gets a "/" before the name, but ftp_path is joined directly, so
						// VOD_DOWNLOAD_FTP_PATH has to end with its own separator.
						item.path = MyApplication.VOD_FILE_URL + "/" + line;
						item.ftp_path = MyApplication.VOD_DOWNLOAD_FTP_PATH + line;
						item.type = mFWManager.getType(line);
						// A type other than N, E or P is never listed, whatever the boxes show.
						if ((item.type == FileListAdapter.Item.Type.N && n) || (item.type == FileListAdapter.Item.Type.E && e)
								|| (item.type == FileListAdapter.Item.Type.P && p)) {
							items.add(item);
						}
					}
					in.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
					return null;
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
				return items;
			}

			@Override
			protected void onPostExecute(ArrayList<FileListAdapter.Item> items) {
				// The fragment may have been left before the task ends; without an activity the
				// views are not touched.
				if (getActivity() == null) {
					return;
				}
				// Cleared in both cases, so a failed load leaves an empty list together with the
				// error toast.
				mVodListAdapter.clear();
				if (items == null) {
					Toast.makeText(getActivity(), getResources().getString(R.string.vod_load_err), Toast.LENGTH_SHORT).show();
				} else {
					for (FileListAdapter.Item item : items) {
						mVodListAdapter.add(item);
					}
					mVodListAdapter.sortDESC();
				}
				mVodListAdapter.notifyDataSetChanged();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void downloadAsync(final ArrayList<FileListAdapter.Item> items) {
		// The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
		final ProgressDialog progress = new ProgressDialog(getActivity());
		progress.setMessage(getResources().getString(R.string.downloading));
		progress.setCancelable(false);
		progress.show();

		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				new File(MyApplication.DOWNLOAD_PATH).mkdirs();
				int done = 0;
				FTPClient ftp = new FTPClient();
				try {
					ftp.connect(MyApplication.CAMERA_ADDRESS);
					// Anonymous login with an empty password; if it is refused, nothing is copied
					// and the toast reports 0.
					if (ftp.login("anonymous", "")) {
						ftp.enterLocalPassiveMode();
						ftp.setFileType(FTP.BINARY_FILE_TYPE);
						for (FileListAdapter.Item item : items) {
							File dest = new File(MyApplication.DOWNLOAD_PATH, item.name);
							// A local file of the same name in DOWNLOAD_PATH is overwritten; when
							// the transfer fails, the partial file is deleted and not counted.
							OutputStream out = new FileOutputStream(dest);
							boolean ok = ftp.retrieveFile(item.ftp_path, out);
							out.close();
							if (ok) {
								done++;
							} else {
								dest.delete();
							}
						}
						ftp.logout();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						// Checked first because connect may have thrown before any connection
						// existed.
						if (ftp.isConnected()) {
							ftp.disconnect();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The count covers only the files completed before any exception ended the loop.
				return done;
			}

			@Override
			protected void onPostExecute(Integer done) {
				// Dismissed before the activity check, so the dialog closes even when the fragment
				// has been left.
				progress.dismiss();
				if (getActivity() != null) {
					Toast.makeText(getActivity(), getResources().getString(R.string.vod_download_done, done), Toast.LENGTH_SHORT).show();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
