/*
 * Runs the app's start screen: it shows the installed app version, reveals an update button when a
 * store lookup finds a different version, and routes each button to its flow. Connecting goes from
 * an optional Wi-Fi enable prompt to WifiSelectionDialog, then to sendTimeCommandAsync, which
 * queries the device over CommandSocket, stores its model details in preferences and, on success,
 * swaps in MenuFragment. The firmware button chains isNetworkAvailable, handle_webserver_check,
 * checkFirmwareAsync and, if the user agrees, downloadFirmwareAsync. mProgressDialog,
 * mProgressView and mSocket are shared across these tasks, and onDestroy dismisses every overlay
 * still held.
 */
package com.landavia.winycam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.blaupunkt.dashcam.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kr.co.greenia.app.SimpleDialog;
import kr.co.greenia.widget.ProgressView;
import kr.co.greenia.widget.SimpleToast;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Registered as the click listener for every button bound in onCreateView, so all taps arrive in
 * the single onClick switch keyed by view id.
 */
public class StartFragment extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG = StartFragment.class.getSimpleName();
    /**
     * Static backing field for getInstance, so the same fragment object is handed out on every
     * call after the first.
     */
    private static StartFragment mStartFragment = null;
    /**
     * Taken once when the fragment is constructed; the firmware tasks use this field, while the
     * version checks call FWManager.getInstance() directly.
     */
    private FWManager mFWManager = FWManager.getInstance();
    private View mRootView;

    /**
     * Shared by checkFirmwareAsync and downloadFirmwareAsync: the download task replaces any
     * dialog already held, both tasks dismiss and null it when they finish, and onDestroy
     * dismisses it as well.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Only dismissed here, in handle_webserver_check and in onDestroy, each time after a null
     * check.
     */
    private ProgressDialog mPopupDialog;

    private SimpleToast mToast;

    private MenuFragment mMenuFragment;
    private DownloadListFragment mDownloadListFragment;

    private Button mBtnVersion;
    private Button mBtnNewVersion;
    private Button mBtnFWDownload;
    private Button mBtnResetPasswd;
    private Button mBtnStart;
    private Button mBtnDownloadView;
    private Button mBtnBack;

    /**
     * Written from the background thread in checkAppVersion and stays null until a lookup
     * succeeds; both version strings go through convertVersion, so each needs at least three
     * dot-separated integer parts.
     */
    private String mLastestAppVersion;// 최신 Version
    private String mLocalAppVersion;// 현재 App Version

    /**
     * Created lazily in sendTimeCommandAsync's background step and kept for every later connection
     * attempt.
     */
    private CommandSocket mSocket = null;
    /**
     * Connecting overlay drawn over mRootView while the time command runs; at most one is held,
     * and any older one is dismissed before a new one is created.
     */
    private ProgressView mProgressView;
    /**
     * Lazy creation: the first call builds the fragment, and later calls return that same object.
     */
    public static StartFragment getInstance() {
        if (mStartFragment == null) {
            mStartFragment = new StartFragment();
        }
        return mStartFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        mRootView = inflater.inflate(R.layout.fragment_start, container, false);

        mBtnVersion = (Button) mRootView.findViewById(R.id.btn_version);
        mBtnVersion.setOnClickListener(this);
        mBtnNewVersion = (Button) mRootView.findViewById(R.id.btn_new_version);
        mBtnNewVersion.setOnClickListener(this);
        mBtnStart = (Button) mRootView.findViewById(R.id.btn_start);
        mBtnStart.setOnClickListener(this);
        mBtnFWDownload = (Button) mRootView.findViewById(R.id.btn_fw_download);
        mBtnFWDownload.setOnClickListener(this);
        mBtnResetPasswd = (Button) mRootView.findViewById(R.id.btn_reset_passwd);
        mBtnResetPasswd.setOnClickListener(this);

        mBtnDownloadView = (Button) mRootView.findViewById(R.id.btn_DownloadView);
        mBtnDownloadView.setOnClickListener(this);
        mBtnBack = (Button) mRootView.findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);

        // Single toast helper used by onClick, openWifiSelectDialog and the download task.
        mToast = SimpleToast.getInstance(getActivity());

        checkAppVersion();// 최신 버전 검사

        return mRootView;
    }
    /**
     * Splits on literal dots (the regex escapes the dot) and parses the first three parts into
     * major, minor and build_date; for example "1.2.3" gives 1, 2 and 3. Parts after the third are
     * ignored, fewer than three parts throws ArrayIndexOutOfBoundsException, and a non-numeric
     * part throws NumberFormatException.
     */
    private FWVersion convertVersion(String version) {
        String version_detail[] = version.split("\\.");
        FWVersion fwver = new FWVersion();
        fwver.major = Integer.parseInt(version_detail[0]);
        fwver.minor = Integer.parseInt(version_detail[1]);
        fwver.build_date = Integer.parseInt(version_detail[2]);
        return fwver;
    }
    /**
     * Reads the installed versionName synchronously and shows it on mBtnVersion, then fetches the
     * store version on a separate thread and posts only the button changes back through
     * runOnUiThread.
     */
    private void checkAppVersion() {
        try {
            mLocalAppVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0).versionName;
            mBtnVersion.setText(getResources().getString(R.string.version) + " : " + mLocalAppVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try
        {
            // Held here, since the fragment may have left its activity when the lookup returns.
            final Activity activity = getActivity();
            // The store value lands in mLastestAppVersion some time after this method returns, so
            // the btn_version handler, which calls this method when the value is null and then
            // reads it at once, can still see null and show the failure toast.
            new Thread() {
                public void run() {
                    mLastestAppVersion = MarketVersionChecker.getMarketVersion(activity.getPackageName());
                    Log.d(LOG_TAG, "store_version:" + mLastestAppVersion + " local_version:" + mLocalAppVersion);
                    // A null store version hides the update button; otherwise the button appears
                    // only when versionCompair(store, local) is negative. A malformed version
                    // string throws inside this thread, where the surrounding try does not reach.
                    if( mLastestAppVersion != null && FWManager.getInstance().versionCompair(convertVersion(mLastestAppVersion),convertVersion(mLocalAppVersion)) < 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBtnNewVersion.setText(activity.getResources().getString(R.string.update));
                                mBtnNewVersion.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBtnNewVersion.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            }.start();

        }
        catch (Exception e) {
            // Reached only if creating or starting the thread fails; exceptions raised inside
            // run() never arrive here.
            mBtnNewVersion.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(LOG_TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        if (mPopupDialog != null) {
            mPopupDialog.dismiss();
            mPopupDialog = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mProgressView != null) {
            mProgressView.dismiss();
            mProgressView = null;
        }
        super.onDestroy();
    }
    /**
     * With Wi-Fi off, asks first: Yes enables Wi-Fi and opens the picker, and Cancel does nothing.
     * With Wi-Fi on, the picker opens directly. The failure dialog in sendTimeCommandAsync also
     * calls back into here to retry.
     */
    private void start_connect(){
        final WifiConnector wifiConnector = new WifiConnector(getActivity());
        if (!wifiConnector.isWifiEnabled()) {
            Resources r = getResources();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            AlertDialog adlg = builder.create();

            adlg.setTitle(r.getString(R.string.wf_dlg_wifi_title));
            adlg.setMessage(r.getString(R.string.wf_dlg_enable_wifi_msg));

            adlg.setButton(DialogInterface.BUTTON_POSITIVE, r.getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The picker opens right after the enable request, without waiting for
                            // Wi-Fi to finish turning on.
                            wifiConnector.setWifiEnabled(true);
                            openWifiSelectDialog();
                        }
                    });
            adlg.setButton(DialogInterface.BUTTON_NEGATIVE, r.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            adlg.show();
        } else {
            openWifiSelectDialog();
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_back:
                // Pops this fragment's back-stack entry and then finishes the hosting activity, so
                // Back leaves the activity rather than only this screen.
                getFragmentManager().popBackStack();
                getActivity().finish();
                break;

            case R.id.btn_start:// 연결 시작
                start_connect();

                break;

            case R.id.btn_DownloadView:// Download List View
                Log.d(LOG_TAG, "go Download List");
                // Built once and reused; it receives mMenuFragment, which stays null until a
                // connection has succeeded in openWifiSelectDialog.
                if (mDownloadListFragment == null) {
                    mDownloadListFragment = new DownloadListFragment(mMenuFragment, 1);
                }
                // commitAllowingStateLoss lets the transaction go through even after the activity
                // state has been saved, at the cost of the change not being restored with that
                // state.
                getFragmentManager().beginTransaction().replace(R.id.container, mDownloadListFragment)
                        .addToBackStack(null).commitAllowingStateLoss();
                break;

            case R.id.btn_fw_download:// 펌웨어 다운
                mToast.showToast(getResources().getString(R.string.fw_chk_ver));
                // Gives the server probe a 2000 ms budget; its answer arrives as message 0 or 1 on
                // handle_webserver_check.
                isNetworkAvailable(handle_webserver_check, 2000);

                break;

            case R.id.btn_reset_passwd:// 비밀번호 리셋
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.cfg_dlg_pwd_reset));
                // The dialog text is formatted with the default password constant, so the user
                // sees the value the reset will store.
                builder.setMessage(getResources().getString(R.string.cfg_dlg_pwd_reset_passwd_msg, WifiSelectionDialog.WIFI_DEFALT_PASSWORD));
                builder.setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The stored Wi-Fi password is overwritten only when OK is
                                // pressed; Cancel leaves the preference untouched.
                                WinySingleton.getInstance().putStringPreference(MyApplication.KEY_WIFI_PASSWORD, WifiSelectionDialog.WIFI_DEFALT_PASSWORD);
                                mToast.showToast(getResources().getString(R.string.cfg_dlg_pwd_reset_msg));
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
                break;
            case R.id.btn_version:
                //최신 App 버전 정보가 없으면 다시 조회한다.
                if( mLastestAppVersion == null) checkAppVersion();

                //최신 App 버전 확인할 수 없는 경우
                if( mLastestAppVersion == null)
                    mToast.showToast(getResources().getString(R.string.new_version_fail));
                else {


                    //최신 App Version이 존재하는 경우
                    if (mLastestAppVersion != null && FWManager.getInstance().versionCompair(convertVersion(mLastestAppVersion), convertVersion(mLocalAppVersion)) < 0) {
                        // Uses the same negative versionCompair(store, local) test that
                        // checkAppVersion uses to reveal mBtnNewVersion, so the toast agrees with
                        // the button's visibility.
                        mToast.showToast(getResources().getString(R.string.new_version));
                    }
                    else {//버전이 최신버전인 경우

                        mToast.showToast(getResources().getString(R.string.latest_version));
                    }
                }

                    break;
            case R.id.btn_new_version:
                Log.d(LOG_TAG, "go update page");
                // Opens the store page for this package; see goUpdatePage.
                goUpdatePage();
                break;
        }
    }

    /**
     * Only MODEL_TYPE2 writes a project type under KEY_MODEL; every other model value leaves that
     * preference as it was.
     */
    private void saveModelType(int model) {
        switch (model) {
            case MyApplication.MODEL_TYPE2:
                WinySingleton.getInstance().putStringPreference(MyApplication.KEY_MODEL, MyApplication.PROJECT_TYPE2);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a text/html VIEW intent for the store URI returned by MarketVersionChecker.getUri and
     * asks the package manager which activities can handle it, then launches the first one whose
     * class name contains "Browser".
     */
    private void goUpdatePage() {
        String url = MarketVersionChecker.getUri(getActivity().getPackageName());

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        PackageManager packageManager = getActivity().getPackageManager();
        Uri uri = Uri.parse(url);
        browserIntent.setDataAndType(uri, "text/html");
        // An empty result means neither the loop below nor the fallback after it starts anything,
        // and no message is shown.
        List<ResolveInfo> list = packageManager.queryIntentActivities(browserIntent, 0);

        for (ResolveInfo resolveInfo : list) {
            String activityName = resolveInfo.activityInfo.name;
            Log.d(LOG_TAG, activityName);
            if (activityName.contains("Browser")) {
                // Begins from the package's launch intent, then overwrites its action, category,
                // component and data so that it targets exactly the matched activity with the
                // store URI.
                browserIntent = packageManager.getLaunchIntentForPackage(resolveInfo.activityInfo.packageName);
                ComponentName comp = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                browserIntent.setComponent(comp);
                browserIntent.setData(uri);
                // Setting the component here is what makes the fallback check below skip, and the
                // break stops at the first match so only one activity is started.
                startActivityForResult(browserIntent, 0);
                break;
            }
        }
        // No activity named as a browser: the view intent itself opens the page.
        if (browserIntent.getComponent() == null && !list.isEmpty()) {
            startActivityForResult(browserIntent, 0);
        }
    }


    /**
     * Shows the Wi-Fi picker. On Next, a valid SSID closes the dialog and runs the time command,
     * whose success callback swaps MenuFragment into the container; an invalid SSID only shows a
     * toast and closes the dialog.
     */
    private void openWifiSelectDialog() {
        WifiSelectionDialog dlg = new WifiSelectionDialog(getActivity());
        dlg.setOnClickBtnNext(new WifiSelectionDialog.OnClickBtnNext() {
            @Override
            public void onClickBtnNext(WifiSelectionDialog dlg, String ssid) {
                if (MyApplication.isValidSSID(ssid)) {
                    // MenuFragment is created on the first valid selection and reused on later
                    // ones; DownloadListFragment receives this same object.
                    if (mMenuFragment == null) {
                        mMenuFragment = new MenuFragment();
                    }

                    dlg.dismiss();
                    Log.d(LOG_TAG, "openWifiSelectDialog() ssid=" + ssid);
                    try{
                        // This Runnable is run by the time-command task's onPostExecute, on the
                        // main thread, and only when the command returned 0.
                        sendTimeCommandAsync(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Pauses 200 ms on the calling thread before the fragment
                                    // transaction.
                                    Thread.sleep(200);// 200ms
                                } catch (InterruptedException ie) {
                                    ie.printStackTrace();
                                }
                                getFragmentManager().beginTransaction().replace(R.id.container, mMenuFragment)
                                        .addToBackStack(null).commitAllowingStateLoss();
                            }
                        });}
                    catch (Exception e){
                        // Catches only failures while starting the task, such as those from
                        // onPreExecute, which runs synchronously inside executeOnExecutor; a
                        // failed command itself is handled in the task's onPostExecute.
                        mToast.showToast(getResources().getString(R.string.wf_choose_wcbb_wifi));
                        dlg.dismiss();
                    }
                } else {
                    mToast.showToast(getResources().getString(R.string.wf_choose_wcbb_wifi));
                    dlg.dismiss();

                }

            }
        });
        dlg.show();
    }

    /**
     * An outer thread starts an inner one that sends a GET to a fixed server, then polls a shared
     * flag every 100 ms until the flag is set or the timeout is spent; with timeout 2000 that is
     * at most 20 checks, about 2 s. Any completed response counts as reachable, whatever its HTTP
     * status.
     */
    public void isNetworkAvailable(final Handler handler, final int timeout) {
        // ask fo message '0' (not connected) or '1' (connected) on 'handler'
        // the answer must be send before within the 'timeout' (in milliseconds)

        new Thread() {
            // volatile so the inner thread's write is seen by the outer thread's polling loop
            // without further synchronisation.
            private volatile boolean responded = false;

            @Override
            public void run() {
                // set 'responded' to TRUE if the firmware web server answers
                new Thread() {
                    @Override
                    public void run() {
                        HttpGet requestForTest = new HttpGet("http://www.vendor.example/uploads/products");
                        DefaultHttpClient client = new DefaultHttpClient();
                        try {
                            // execute returns normally for any HTTP status, including error codes;
                            // only protocol or I/O failures throw and leave the flag false.
                            client.execute(requestForTest); // can last...
                            responded = true;
                        } catch (Exception e) {
                        } finally {
                            // Releases the client's connections whether the request succeeded or
                            // threw.
                            client.getConnectionManager().shutdown();
                        }
                    }
                }.start();

                try {
                    int waited = 0;
                    // waited only advances while there is still no answer, so the loop ends either
                    // on a response or once waited reaches timeout; a timeout of 0 skips the loop
                    // entirely.
                    while (!responded && (waited < timeout)) {
                        sleep(100);
                        if (!responded) {
                            waited += 100;
                        }
                    }
                } catch (InterruptedException e) {

                } finally {
                    // The finally block sends exactly one message even if the sleep is
                    // interrupted; a response that arrives after the timeout is ignored, because
                    // the answer has already been sent.
                    if (!responded) {
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }.start();
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment and handleMessage runs there. Message 1 starts the firmware
     * check; any other value explains the failure.
     */
    Handler handle_webserver_check = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    if (mPopupDialog != null)
                        mPopupDialog.dismiss();

                    checkFirmwareAsync();
                    break;
                default:
                    // Skipped when the fragment is no longer attached by the time the message
                    // arrives, so that message is simply dropped.
                    if (getActivity() != null) {
                        final WifiConnector wifiConnector = new WifiConnector(getActivity());
                        // When isValidConnected is true, offers to disconnect that network and
                        // retry the check; otherwise a long toast says the server cannot be
                        // reached and asks the user to check the network.
                        if (wifiConnector.isValidConnected()) {
                            Resources r = getResources();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            AlertDialog adlg;
                            adlg = builder.create();
                            adlg.setTitle(r.getString(R.string.wf_dlg_wifi_title));
                            adlg.setMessage(r.getString(R.string.wf_disconnect_wcbb_wifi));

                            adlg.setButton(DialogInterface.BUTTON_POSITIVE, r.getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Disconnects, waits 1 s, then runs the firmware check
                                            // directly without probing the server again.
                                            wifiConnector.disConnectValidSSID();
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException ie) {
                                                ie.printStackTrace();
                                            }
                                            checkFirmwareAsync();
                                        }
                                    });
                            adlg.setButton(DialogInterface.BUTTON_NEGATIVE, r.getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            adlg.show();

                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.fw_server_notconnect) + "\n" + getResources().getString(R.string.retry_check_network), Toast.LENGTH_LONG).show();
                        }

                        if (mPopupDialog != null) {
                            mPopupDialog.dismiss();
                        }
                    }

                    break;

            }
        }
    };

    /**
     * On a pool thread, fetches the server firmware info for the current locale and compares it
     * with the downloaded copy, returning -1 when the server info is incomplete, 1 when a local
     * copy exists and versionCompair(local, server) is at most 0, and 0 to offer a download; 2 is
     * returned only when mbCancel is set. onPostExecute turns each code into a dialog or a toast.
     */
    private void checkFirmwareAsync() {
        AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
            private boolean mbCancel;
            private FWInfo mServerFWInfo;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                Integer rtn = 0;
                FWInfo my_fw_info = mFWManager.getCurrentDownloadedFWInfo();

                mServerFWInfo = mFWManager.getServerFWInfo(getResources().getConfiguration().locale);

                // A missing object, version or filename all count the same, as failure -1.
                if (mServerFWInfo == null || mServerFWInfo.fw_ver == null || mServerFWInfo.fw_filename == null) {
                    rtn =  -1;
                } else {
                    // A local copy counts only when both its version and filename are present;
                    // without one the flow goes on to offer the download.
                    if (my_fw_info != null && my_fw_info.fw_ver != null && my_fw_info.fw_filename != null) {
                        int compared = mFWManager.versionCompair(my_fw_info.fw_ver, mServerFWInfo.fw_ver);

                        if (compared <= 0) {
                            // exist same version of fw
                            return 1;
                        }
                    }
                    if (mbCancel) {
                        return 2;
                    }else
                        rtn=0;
                }
                return rtn;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (!mbCancel) {
                    // The dialog is dismissed and cleared only when it is showing; a hidden one
                    // stays in the field.
                    if (mProgressDialog != null) {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                    }

                    try {
                        // Waits 2 s before showing the result.
                        Thread.sleep(2000);// 2sec
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (result == 0) {
                        // The Yes handler starts the download with the server info captured by
                        // this task; No does nothing.
                        SimpleDialog.showAlertDialog(getActivity(),
                                getResources().getString(R.string.fw_dlg_download_ready_title),
                                getResources().getString(R.string.fw_dlg_download_ready_msg, mServerFWInfo.fw_ver.toString()),
                                SimpleDialog.BtnMode.YES_NO,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        downloadFirmwareAsync(mServerFWInfo);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }
                        );
                    } else if (result == 1) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.fw_last_version_exist), Toast.LENGTH_LONG).show();
                    } else if (result != 2 && result < 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.fw_chk_ver_fail) + "\n" + getResources().getString(R.string.retry_check_network), Toast.LENGTH_LONG).show();
                    }

                    super.onPostExecute(result);
                }
            }
        };

        // Runs on the thread pool rather than the default serial executor, so it does not queue
        // behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Streams the file to a temp path, then replaces the whole firmware folder with it under
     * fw_filename and asks the media scanner to index both the removed and the added paths. Result
     * codes: 0 success, 1 cancelled, -1 bad status, protocol error or a filename that resolves
     * outside the folder, -2 I/O error. A null argument starts nothing.
     */
    private void downloadFirmwareAsync(final FWInfo server_fw_info) {
        if (server_fw_info != null) {
            AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
                // Set on the main thread by the dialog's Cancel button or its cancel listener, and
                // checked by the download loop once per buffer read.
                private boolean mbCancel;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // Replaces any dialog left by an earlier task, so only one progress dialog is
                    // tracked at a time.
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    mProgressDialog = new ProgressDialog(getActivity());
                    mProgressDialog.setMessage(getResources().getString(R.string.fw_chk_ver));
                    // The format shows kilobytes, which matches the division by 1024 in
                    // onProgressUpdate.
                    mProgressDialog.setProgressNumberFormat("%1dKbyte/%2dKbyte");
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Back does not close the dialog, so the Cancel button is the user's way to
                    // stop the download.
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mbCancel = true;
                        }
                    });
                    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mbCancel = true;
                        }
                    });
                    mProgressDialog.show();
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    Integer rtn = 0;

                    String download_uri = server_fw_info.fw_download_uri;
                    File destFileTemp, destDir;

                    // The temp file has a fixed name, so each download overwrites the last one,
                    // and the finally block deletes it on every path.
                    destFileTemp = new File(MyApplication.DOWNLOAD_PATH + "/fw.tmp");
                    destDir = new File(MyApplication.DOWNLOAD_PATH);

                    // Creates the download folder and any missing parents before the temp file is
                    // opened.
                    if (destDir != null && !destDir.exists()) {
                        destDir.mkdirs();
                    }

                    BufferedOutputStream filebos = null;
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet httpGet = null;
                    try {
                        // The temp file is opened before the request is sent, so it exists even
                        // when the request fails; finally removes it.
                        filebos = new BufferedOutputStream(new FileOutputStream(destFileTemp));
                        httpGet = new HttpGet(download_uri);
                        HttpResponse httpResponse = httpclient.execute(httpGet);
                        // A status other than 200 ends with -1 without reading the body.
                        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            rtn = -1;
                        } else {
                            // getContentLength returns -1 when the length is unknown, which makes
                            // the dialog's maximum -1/1024 = 0; a 2,097,152-byte body gives a
                            // maximum of 2048 KB.
                            long length = httpResponse.getEntity().getContentLength();
                            InputStream inputStream = httpResponse.getEntity().getContent();
                            BufferedInputStream httpbis = new BufferedInputStream(inputStream);
                            byte[] buf = new byte[10240];
                            int len;
                            int readedLen = 0;
                            while (true) {
                                // read returns -1 at end of stream, which is the only normal exit
                                // from this loop.
                                len = httpbis.read(buf);
                                if (len < 0) {
                                    break;
                                }
                                // Cancel is checked after a read but before the write, so that
                                // buffer is discarded and the result is 1.
                                if (mbCancel) {
                                    rtn = 1;
                                    break;
                                }
                                // Progress is published before this chunk is counted, so it trails
                                // by one buffer: with a full 10240-byte first read, the first
                                // report is 0.
                                publishProgress(readedLen, (int) length);
                                filebos.write(buf, 0, len);
                                readedLen += len;
                            }

                            // download finished without cancel
                            File fwDir = new File(MyApplication.getFirmwarePath());
                            File fwNew = new File(fwDir, server_fw_info.fw_filename);
                            // isInsideDirectory rejects a fw_filename that, like "../x", resolves
                            // outside fwDir; the result becomes -1 and the old firmware is left in
                            // place.
                            if (rtn == 0 && !isInsideDirectory(fwDir, fwNew)) {
                                rtn = -1;
                            }
                            if (rtn == 0) {
                                ArrayList<String> scanTargets = new ArrayList<String>();

                                // delete old firmware
                                File fwlist[] = fwDir.listFiles();
                                // Every entry in the firmware folder is deleted, and each path is
                                // collected so the scanner can drop it from its index.
                                for (File f : fwlist) {
                                    f.delete();
                                    scanTargets.add(f.getAbsolutePath());
                                }

                                // move new firmware into the firmware folder
                                destFileTemp.renameTo(fwNew);

                                scanTargets.add(fwNew.getAbsolutePath());

                                // The removed and added paths go to scanFile with null MIME types
                                // and no callback, so the task does not wait for the scan to
                                // finish.
                                String scanPaths[] = new String[scanTargets.size()];
                                scanPaths = scanTargets.toArray(scanPaths);

                                // notify to MediaScanner for mtp service
                                MediaScannerConnection.scanFile(getView().getContext(),
                                        scanPaths,
                                        null,
                                        null
                                );
                            }
                        }
                    } catch (ClientProtocolException cpe) {
                        cpe.printStackTrace();
                        rtn = -1;
                    } catch (IOException ioe) {
                        // Network failures, file errors and a failed canonical path lookup in
                        // isInsideDirectory all end here as -2.
                        rtn = -2;
                    } finally {
                        // Aborting the request and shutting down the client releases the
                        // connection on every path, including a cancel in the middle of the
                        // stream.
                        if (httpGet != null)
                            httpGet.abort();
                        if (httpclient != null)
                            httpclient.getConnectionManager().shutdown();
                        if (filebos != null) {
                            try {
                                filebos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // After a successful rename nothing remains at the temp path; on every
                        // other path the partial file is removed here.
                        if (destFileTemp.exists()) {
                            destFileTemp.delete();
                        }
                    }

                    return rtn;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    super.onProgressUpdate(values);

                    // Handles the pair published by doInBackground: bytes read so far and the
                    // total length.
                    if (values.length <= 2) {
                        if (mProgressDialog != null) {
                            mProgressDialog.setMessage(getResources().getString(R.string.downloading));
                            // Both values are shown in kilobytes: a length of 5,000,000 with
                            // 1,228,800 bytes read gives a maximum of 4882 and progress of 1200.
                            mProgressDialog.setMax(values[1] / 1024);
                            mProgressDialog.setProgress(values[0] / 1024);
                        }
                    }
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // A cancelled download skips the toast and the cleanup below; the dialog's own
                    // Cancel button has already closed the dialog.
                    if (!mbCancel) {
                        // -1 and -2 both produce the same server-failure toast; 1 shows nothing.
                        if (result < 0) {
                            mToast.showToast(getResources().getString(R.string.fw_server_fail));
                        } else if (result == 1) {

                        } else if (result == 0) {
                            mToast.showToast(getResources().getString(R.string.fw_download_succeed));
                        }

                        if (mProgressDialog != null) {
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }

                        super.onPostExecute(result);
                    }
                }
            };

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Compares canonical paths, which resolve ".." and symbolic links, against the folder path
     * with a trailing separator added. The separator keeps a sibling such as /fw2/a from matching
     * folder /fw, and the folder itself does not count as inside. Throws IOException when a
     * canonical path cannot be resolved.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Shows the connecting overlay, sends the time command over the shared CommandSocket on a pool
     * thread, and stores the reported firmware version and model details. It then runs onOK on
     * success or offers a retry dialog on failure.
     */
    private void sendTimeCommandAsync(final Runnable onOK) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                if (mProgressView != null) {
                    mProgressView.dismiss();
                    mProgressView = null;
                }
                // The overlay is attached to mRootView cast to ViewGroup, so the layout's root
                // must be a ViewGroup.
                mProgressView = new ProgressView(getActivity(), (ViewGroup) mRootView);
                mProgressView.setMessage(getResources().getString(R.string.connecting));
                mProgressView.show();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Built on a pool thread the first time and reused for every later attempt.
                if (mSocket == null) {
                    mSocket = new CommandSocket();
                }

                FWVersion fwver;
                try {
                    // An IOException becomes -1; other exceptions are not caught here.
                    fwver = mSocket.sendTimeCmd();
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

                // Records the device firmware version in FWManager and the model type as an int
                // preference; the names are written only when non-null, so earlier stored names
                // are never overwritten with null.
                mFWManager.setBlackBoxFWVersion(fwver);
                WinySingleton.getInstance().putIntPreference(MyApplication.MODEL_TYPE, fwver.model);
                saveModelType(fwver.model);
                if(fwver.modelName != null) {
                    WinySingleton.getInstance().putStringPreference(MyApplication.MODEL_NAME,
                            fwver.modelName);
                }
                if(fwver.projectName != null) {
                    WinySingleton.getInstance().putStringPreference(MyApplication.PROJECT_NAME,
                            fwver.projectName);
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (mProgressView != null) {
                    mProgressView.dismiss();
                    mProgressView = null;
                }
                // doInBackground returns only 0 or -1, so exactly one of these branches runs.
                if (result == 0) {

                    if (onOK != null) {
                        onOK.run();
                    }
                }
                else if (result < 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    AlertDialog adlg;
                    adlg = builder.create();

                    try {
                        adlg.setMessage(getResources().getString(R.string.tc_fail));
                        adlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Yes restarts the whole connect flow, including the Wi-Fi
                                        // check and the network picker.
                                        start_connect();
                                    }
                                });
                        adlg.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        adlg.show();
                    } catch (Exception e) {
                        // Covers failures while building or showing the retry dialog, for example
                        // when the fragment's resources or activity are unavailable; the partly
                        // built dialog is dismissed.
                        Log.d(LOG_TAG, "############ exception");
                        if (adlg != null)
                            adlg.dismiss();
                        e.printStackTrace();
                    }
                }
            }
        };

        // Runs on the thread pool, like the firmware tasks, so it does not wait behind other
        // AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

}
