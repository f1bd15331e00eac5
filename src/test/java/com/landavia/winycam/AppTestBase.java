/*
 * Before each test, copies stubs/camera and stubs/web into a fresh temporary folder, starts a
 * CameraStub on the camera address and a WebStub over those copies, clears a static StartFragment
 * field, turns Wi-Fi on and empties the firmware and download folders; after each test it stops
 * both servers. The helpers drive a MainActivity built by start(): click, press and waitFor run
 * the main looper so results posted from background tasks reach the screen, and scanFinds and
 * connected feed the Wi-Fi and connectivity services and broadcast the change. openMenu chains
 * these steps into the path from the start screen to the menu, and start() must come before
 * current(), click or any helper that reads the activity.
 */
package com.landavia.winycam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.blaupunkt.dashcam.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.AppHost;
import stubs.CameraStub;
import stubs.WebStub;

/** Starts the camera and web stand-ins on copies of stubs/ and MainActivity as the host would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * The network name that openMenu both finds in the scan and reports as joined.
	 */
	static final String CAMERA_SSID = MyApplication.SSID + "CAM1";

	/**
	 * A new folder for each test, removed afterwards, so each test starts from unchanged copies of
	 * stubs/ and changes made by one test never reach the next.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	protected CameraStub camera;
	protected WebStub web;
	protected File webRoot;
	protected MainActivity activity;

	@Before
	public void startStandIns() throws Exception {
		File home = tmp.newFolder("camera");
		AppHost.copyTree(new File("stubs/camera").toPath(), home.toPath());
		// Started on MyApplication.CAMERA_ADDRESS, the address that CommandSocket and the FTP
		// download connect to, so the app's commands and transfers reach this server.
		camera = new CameraStub(MyApplication.CAMERA_ADDRESS, home).start();
		webRoot = tmp.newFolder("web");
		AppHost.copyTree(new File("stubs/web").toPath(), webRoot.toPath());
		web = new WebStub("127.0.0.3", webRoot).start();
		// Cleared so that a StartFragment kept in this static field by an earlier test in the same
		// run is not reused.
		ReflectionHelpers.setStaticField(StartFragment.class, "mStartFragment", null);
		wifi().setWifiEnabled(true);
		// Removes only the plain files in these folders; listFiles gives null when a folder does
		// not exist yet, which is treated as an empty folder.
		for (String dir : new String[] { MyApplication.FIRMWARE_PATH, MyApplication.DOWNLOAD_PATH }) {
			File[] files = new File(dir).listFiles();
			for (File f : files == null ? new File[0] : files) {
				f.delete();
			}
		}
	}

	@After
	public void stopStandIns() throws IOException {
		// Runs even when the test fails, so the servers of one test are stopped before the next
		// one starts its own.
		camera.stop();
		web.stop();
	}

	protected static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** A firmware file held in MyApplication.FIRMWARE_PATH. */
	protected static File firmware(String name) throws IOException {
		File f = new File(MyApplication.FIRMWARE_PATH, name);
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), ("firmware " + name).getBytes());
		return f;
	}

	protected MainActivity start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return activity;
	}

	protected Fragment current() {
		return activity.getFragmentManager().findFragmentById(R.id.container);
	}

	protected void click(int id) {
		// Idles first so that work posted earlier has settled and current() is the fragment on
		// screen now, then idles again so the click's effects run; performClick returns false when
		// the view has no click listener, which fails the test.
		idle();
		assertTrue(current().getView().findViewById(id).performClick());
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for up to 15 seconds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Background threads run in real time, so this loop idles the main looper every 20 ms to
		// deliver their results, and fails with the given description once 15 seconds have passed.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the latest alert dialog. */
	protected static void press(int which) {
		idle();
		// which is a DialogInterface button constant such as BUTTON_POSITIVE.
		latestAlert().getButton(which).performClick();
		idle();
	}

	protected static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
	}

	/** The phone's radio finds these networks. */
	protected static void scanFinds(String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			ScanResult sr = new ScanResult();
			sr.SSID = ssid;
			// Each result is marked as a WPA2 network.
			sr.capabilities = "[WPA2-PSK-CCMP]";
			results.add(sr);
		}
		shadowOf(wifi()).setScanResults(results);
		// The broadcast tells the app's receivers that new results are ready, as the platform does
		// after a scan.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
	}

	/** The phone's radio reports the network connected. */
	protected static void connected(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The SSID is given inside double quotes, the form WifiInfo uses for a UTF-8 network name.
		shadowOf(info).setSSID("\"" + ssid + "\"");
		shadowOf(wifi()).setConnectionInfo(info);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Sets the state that a query of the connectivity service returns, and the broadcast below
		// reports the same state to the receivers.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
		idle();
	}

	/** Start, one camera network found and joined, the time command answered: the menu shows. */
	protected MenuFragment openMenu() {
		start();
		click(R.id.btn_start);
		scanFinds(CAMERA_SSID);
		connected(CAMERA_SSID);
		// The menu appears only after the app has joined the network and the TIME command has been
		// answered, so the test waits for it instead of checking at once.
		waitFor("the menu", () -> current() instanceof MenuFragment);
		return (MenuFragment) current();
	}
}
