/*
 * Lists the .avi files in the download directory as a checkable list, filtered by three type
 * checkboxes, and lets the user play or delete the checked files. readDownloadList rebuilds the
 * adapter from a background read: readDir supplies the files and each one is kept only while the
 * checkbox for its getType value is set. It runs when the view is created, on every checkbox
 * toggle, and after the media scanner reports on deleted files. Play and delete both collect
 * checked paths from the adapter in display order. Play starts PlayerActivity for a result, and
 * onActivityResult then pops this fragment and switches the parent's view.
 */
package com.landavia.winycam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.blaupunkt.dashcam.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import kr.co.greenia.widget.ImageCheckBox;

public class DownloadListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String LOG_TAG = DownloadListFragment.class.getSimpleName();

	private ListView mLvDownloadList;
	private FileListAdapter mDownloadListAdapter;
	/**
	 * Filter toggles read by readDownloadList, one for each of the getType values N, E and P.
	 */
	private ImageCheckBox mCbN, mCbE, mCbP;

	private Button mBtnBack;
	private Button mBtnPlay;
	private Button mBtnDelete;
	/**
	 * onActivityResult calls into this for result codes 1 and 2. It is supplied through one of the
	 * parameterised constructors, and is null when the system recreates the list.
	 */
	private MenuFragment mParentFragment;
	private FWManager mFWManager = FWManager.getInstance();
	/**
	 * Channel index from the play dialog: 0 is the front entry and 1 the rear, in the order of the
	 * items array. It is reset to 0 each time the dialog opens, so it matches the dialog's default.
	 */
	protected int select_video = 0;
	/**
	 * Passed unchanged to PlayerActivity as the "notConnected" extra.
	 */
	private int mNotConnected = 0;


	public DownloadListFragment(){

	}

	public DownloadListFragment(MenuFragment parent){
		mParentFragment = parent;
	}

	public DownloadListFragment(MenuFragment parent, int notConnected){
		mParentFragment = parent;
		mNotConnected = notConnected;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_download_list, container, false);
		mBtnPlay = (Button)rootView.findViewById( R.id.btn_play );
		mBtnDelete = (Button)rootView.findViewById( R.id.btn_delete );
		mBtnBack = (Button)rootView.findViewById( R.id.btn_back );
		mBtnBack.setOnClickListener(this);
		mBtnPlay.setOnClickListener(this);
		mBtnDelete.setOnClickListener( this );

		mCbN = (ImageCheckBox)rootView.findViewById( R.id.cb_n );
		mCbE = (ImageCheckBox)rootView.findViewById( R.id.cb_e );
		mCbP = (ImageCheckBox)rootView.findViewById( R.id.cb_p );

		mFWManager.getBlackBoxFWVersion();

		mCbN.setOnClickListener( this );
		// All three filters start checked, so the first read lists every .avi file.
		mCbN.setCheck(true);
		mCbE.setOnClickListener( this );
		mCbE.setCheck(true);
		mCbP.setOnClickListener( this );
		mCbP.setCheck(true);

		mLvDownloadList = (ListView) rootView.findViewById(R.id.lv_downloadlist);
		mDownloadListAdapter = new FileListAdapter(getActivity());
		mLvDownloadList.setAdapter(mDownloadListAdapter);
		mLvDownloadList.setOnItemClickListener(this);

		// This must come after the adapter and checkboxes are assigned, because the background
		// task reads both.
		readDownloadList();
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d( LOG_TAG, "onActivityResult resultCode=" + resultCode );
		super.onActivityResult( requestCode, resultCode, data );

		actOnPlayerResult(this, mParentFragment, resultCode);
	}

	/**
	 * Shared with VODListFragment. Either handled code removes the list from the back stack and
	 * moves the parent to live or VOD view. Any other result code, or no parent, leaves the list
	 * showing.
	 */
	static void actOnPlayerResult(Fragment list, MenuFragment parent, int resultCode) {
		if (parent == null) return;
		switch (resultCode) {
			case PlayerActivity.RESULT_LIVE_VIEW:
				list.getFragmentManager().popBackStack();
				parent.onClickBtnLiveView();
				break;
			case PlayerActivity.RESULT_VOD_VIEW:
				list.getFragmentManager().popBackStack();
				parent.onClickBtnVODView();
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				getFragmentManager().popBackStack();
				break;

			case R.id.btn_play: {
				Activity activity = getActivity();
				if (null != activity) {
					String[] items = {
							getResources().getString(R.string.pl_channel_front),
							getResources().getString(R.string.pl_channel_rear)
					};

					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
					dlgBuilder.setTitle(getResources().getString(R.string.pl_select_channel));

					// Preselected index 0 matches select_video, reset here. Picking an entry only
					// records it, and the choice takes effect on OK.
					select_video = 0;
					dlgBuilder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							select_video = which;
						}
					});

					dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The adapter is walked in display order, so the player receives
							// checked paths in readDir's reverse-name order. For example, rows A,
							// B, C with A and C checked give src = {A, C}.
							int count = mDownloadListAdapter.getCount();
							if (count > 0) {
								ArrayList<String> arrUrl = new ArrayList<String>();

								for (int i = 0; i < count; i++) {
									FileListAdapter.Item item = (FileListAdapter.Item) mDownloadListAdapter.getItem(i);
									if (item.check) {
										String path = item.path;
										if (path != null) {
											arrUrl.add(path);
										}
									}
								}
								int selected_count = arrUrl.size();
								// If there are rows but none is checked, only a toast appears. If
								// the adapter is empty, nothing happens at all.
								if (selected_count <= 0) {
									Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
								} else {
									String[] strarrUrl = arrUrl.toArray(new String[selected_count]);

									Intent intent = new Intent(getActivity(), PlayerActivity.class);
									intent.putExtra("src", strarrUrl);
									intent.putExtra("mode", 2);
									intent.putExtra("channel", select_video);
									intent.putExtra(MainActivity.EXTRA_NOT_CONNECTED, mNotConnected);
									// onActivityResult ignores this request code and acts on
									// resultCode alone.
									startActivityForResult(intent, 0);
									select_video = 0;
								}
							}
						}
					});

					dlgBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dlgBuilder.show();
				}
				break;
			}

			case R.id.btn_delete: {
				int count = mDownloadListAdapter.getCount();

				final ArrayList<String> arr_delete_files = new ArrayList<String>();

				for (int i = 0; i < count; i++) {
					FileListAdapter.Item item = (FileListAdapter.Item) mDownloadListAdapter.getItem(i);
					if (item.check) {
						String path = item.path;
						if (path != null) {
							File file = new File(path);
							String delete_path = file.getAbsolutePath();
							arr_delete_files.add(delete_path);
						}
					}
				}

				final int delete_count = arr_delete_files.size();

				if (delete_count <= 0) {
					Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
				} else {
					Resources r = getResources();
					AlertDialog adlg = new AlertDialog.Builder(getActivity()).create();
					adlg.setTitle(r.getString(R.string.dl_delete_title));
					adlg.setMessage(r.getString(R.string.dl_delete_msg));
					adlg.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// files are removed only once the user has confirmed
							for (String delete_path : arr_delete_files) {
								// The toast reports delete_count, the number selected, whatever
								// each delete call returns.
								new File(delete_path).delete();
							}

							Toast.makeText(getActivity(), getResources().getString(R.string.dl_num_files_deleted, delete_count), Toast.LENGTH_SHORT).show();

							String[] delete_files = arr_delete_files.toArray(new String[delete_count]);
							// Scanning the deleted paths lets the media store update its entries.
							// Passing null for MIME types leaves detection to the scanner.
							MediaScannerConnection.scanFile(getActivity(),
									delete_files,
									null,
									new MediaScannerConnection.OnScanCompletedListener() {
										// Counts scan callbacks, and the list is reloaded only
										// when the count reaches delete_count. For example, three
										// deleted files trigger one reload, on the third callback.
										int scan_count = 0;

										@Override
										public void onScanCompleted(String path, Uri uri) {
											Log.d(LOG_TAG, "Deleted file onScanComplete : " + path);
											scan_count++;
											if (delete_count == scan_count) {
												// If the fragment is detached by the time scanning
												// finishes, no reload is posted.
												if (getActivity() != null) {
													getActivity().runOnUiThread(new Runnable() {
														@Override
														public void run() {
															readDownloadList();
														}
													});
												}
											}
										}
									});
						}
					});
					adlg.setButton(AlertDialog.BUTTON_NEGATIVE, r.getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					adlg.show();
				}
				break;
			}

			// Each toggle flips its box and rereads the whole directory, so the filter applies at
			// once.
			case R.id.cb_n:
				mCbN.setCheck(!mCbN.isChecked());
				readDownloadList();
				break;
			case R.id.cb_e:
				mCbE.setCheck(!mCbE.isChecked());
				readDownloadList();
				break;
			case R.id.cb_p:
				mCbP.setCheck(!mCbP.isChecked());
				readDownloadList();
				break;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileListAdapter.Item item = (FileListAdapter.Item) mDownloadListAdapter.getItem(position);
		// Tapping a row only marks it; nothing plays or deletes until a button is pressed.
		item.check = !item.check;
		mDownloadListAdapter.notifyDataSetChanged();

	}

	public void readDownloadList() {
		// The adapter is cleared on the calling thread before the task starts, so the list stays
		// empty until onPostExecute fills it.
		mDownloadListAdapter.clear();
		mDownloadListAdapter.notifyDataSetChanged();

		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			// Filled off the UI thread; only onPostExecute hands the rows to the adapter.
			private final ArrayList<FileListAdapter.Item> mItems = new ArrayList<FileListAdapter.Item>();

			@Override
			protected void onPreExecute(){
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// A missing directory still returns true and leaves the list empty.
				File fpath = new File(MyApplication.DOWNLOAD_PATH);
				if (fpath.exists()) {
					File[] array_files = readDir(fpath);

					if (array_files != null) {
						for ( int i = 0 ; i < array_files.length ; i++ ) {
							FileListAdapter.Item item = new FileListAdapter.Item();
							item.name = array_files[i].getName();
							item.path = array_files[i].getAbsolutePath();
							// Any getType value other than N, E or P falls through and is listed
							// regardless of the checkboxes.
							switch (mFWManager.getType(item.name)) {
								// This continue applies to the for loop, so the add is skipped.
								case N: if(!mCbN.isChecked()) continue;
									break;
								case E: if(!mCbE.isChecked()) continue;
									break;
								case P: if(!mCbP.isChecked()) continue;
									break;
							}
							mItems.add( item );
						}
					}
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// A cancelled task, or one that ends after the view is gone, skips the refresh.
				if(!isCancelled() && getView() != null){
					mDownloadListAdapter.clear();
					for (FileListAdapter.Item item : mItems) {
						mDownloadListAdapter.add(item);
					}
					mDownloadListAdapter.notifyDataSetChanged();
					if (!result) {
						Toast.makeText(getActivity(), getResources().getString(R.string.dl_load_err), Toast.LENGTH_SHORT).show();
					}
					getView().post(new Runnable() {
						@Override
						public void run() {
						}
					});
					super.onPostExecute(result);
				}
			}
		};
		// Runs on the serial executor, so reads finish in the order they start and the latest wins.
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	private File[] readDir(File fpath) {
		File[] arrFiles = fpath.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Accepts only regular files whose text after the last dot is exactly "avi",
				// case-sensitive. "a.b.avi" passes, while "clip.AVI" and "clip." do not.
				if (pathname.isFile() && pathname.exists()) {
					String filename = pathname.getName();
					int pnt = filename.lastIndexOf('.');
					if (pnt >= 0 && pnt != filename.length() - 1) {
						String ext = filename.substring(pnt + 1, filename.length());
						if (ext.equals("avi")) {
							return true;
						}
					}
				}
				return false;
			}
		});
		// listFiles returns null for an unreadable directory, and that null is passed back, so
		// readDownloadList adds nothing.
		if (arrFiles != null) {
			// File compares by path name, so the reversed order is descending, e.g. x_0002.avi
			// before x_0001.avi.
			Arrays.sort(arrFiles, Collections.reverseOrder());
		}

		return arrFiles;
	}

}
