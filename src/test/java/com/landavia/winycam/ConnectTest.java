/*
 * Robolectric tests of joining the camera's Wi-Fi from the start screen. Each test drives the UI
 * with AppTestBase helpers and feeds scan results, connection info or supplicant broadcasts into
 * the shadow WifiManager. It then checks the network configuration the app saved, the dialog or
 * toast it showed, and what it holds after talking to the camera. Where a test sends a broadcast
 * itself, it calls idle() before asserting, so the app's receiver has run by then.
 */
package com.landavia.winycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import com.blaupunkt.dashcam.R;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

public class ConnectTest extends AppTestBase {
	@Test
	public void startJoinsTheCameraNetworkAndOpensTheMenu() {
		openMenu();

		// getLastEnabledNetwork() gives a pair whose first item is the id of the network the app
		// last enabled, and that configuration is read back. The SSID is expected in double
		// quotes, as WifiConfiguration stores a plain-text network name.
		int netId = shadowOf(wifi()).getLastEnabledNetwork().first;
		assertEquals("\"" + CAMERA_SSID + "\"", shadowOf(wifi()).getWifiConfiguration(netId).SSID);
		assertEquals("\"00000000\"", shadowOf(wifi()).getWifiConfiguration(netId).preSharedKey);
		// A non-null camera.time shows the camera was sent the time during the connect sequence.
		// The model, project name and firmware build checked next are what the app must hold once
		// it has reached the camera.
		assertNotNull(camera.time);
		assertEquals(2, WinySingleton.getInstance().getModelType());
		assertEquals("WB17180", WinySingleton.getInstance().getStringPreference("MODEL"));
		assertEquals("WB17180P", WinySingleton.getInstance().getProjectName());
		assertEquals(1246, FWManager.getInstance().getBlackBoxFWVersion().getVersionSVN());
	}

	@Test
	public void openCameraNetworkIsJoinedWithoutKey() {
		start();
		click(R.id.btn_start);
		// A scan result whose capabilities are only [ESS] advertises no WPA or WEP security. The
		// app is therefore expected to configure the network with key management NONE instead of a
		// pre-shared key.
		ScanResult open = new ScanResult();
		open.SSID = CAMERA_SSID;
		open.capabilities = "[ESS]";
		shadowOf(wifi()).setScanResults(Collections.singletonList(open));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
		int netId = shadowOf(wifi()).getLastEnabledNetwork().first;
		assertTrue(shadowOf(wifi()).getWifiConfiguration(netId).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
	}

	@Test
	public void scanResultsDecideBetweenListAndFailure() {
		start();
		click(R.id.btn_start);
		// The dialog is taken right after the click, before any scan results arrive, so the same
		// object can be checked once the results are in.
		Dialog dlg = ShadowDialog.getLatestDialog();
		// HomeNet is left out of the list and both camera names are shown, so the list must become
		// visible with two rows.
		scanFinds(CAMERA_SSID, MyApplication.SSID + "CAM2", "HomeNet");
		ListView list = (ListView) dlg.findViewById(R.id.lv_wifi);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(dlg.isShowing());
		dlg.dismiss();

		// In the second round the scan holds no camera network, so the dialog must close and the
		// connect-failure toast is shown instead of a list.
		click(R.id.btn_start);
		dlg = ShadowDialog.getLatestDialog();
		scanFinds("HomeNet");
		assertFalse(dlg.isShowing());
		assertEquals(str(R.string.wf_connect_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPasswordIsReported() {
		start();
		click(R.id.btn_start);
		Dialog dlg = ShadowDialog.getLatestDialog();
		scanFinds(CAMERA_SSID);
		// The phone is made to report the camera's quoted SSID before the supplicant broadcast, so
		// the authentication error arrives while the camera network is current.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"" + CAMERA_SSID + "\"");
		shadowOf(wifi()).setConnectionInfo(info);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
		idle();
		assertFalse(dlg.isShowing());
		assertEquals(str(R.string.wf_status_incorrect_password), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraNotAnsweringOffersRetry() throws Exception {
		// The camera's servers are stopped before the app starts, so the network can be joined but
		// nothing answers the app's commands.
		camera.stop();
		start();
		click(R.id.btn_start);
		scanFinds(CAMERA_SSID);
		connected(CAMERA_SSID);
		// The failure dialog comes from background work, so the test polls for it with waitFor
		// instead of asserting at once. The app must still be on the start screen when it appears.
		waitFor("the tc_fail dialog", () -> latestAlert() != null && latestAlert().isShowing());
		assertTrue(current() instanceof StartFragment);
		assertEquals(str(R.string.tc_fail), shadowOf(latestAlert()).getMessage().toString());
		camera.start();
	}

	@Test
	public void wifiOffAsksToTurnItOn() {
		// With Wi-Fi off, the start button first asks to enable it. Accepting turns Wi-Fi on and
		// goes straight on to the network selection dialog.
		wifi().setWifiEnabled(false);
		start();
		click(R.id.btn_start);
		AlertDialog ask = latestAlert();
		assertEquals(str(R.string.wf_dlg_enable_wifi_msg), shadowOf(ask).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(wifi().isWifiEnabled());
		assertTrue(ShadowDialog.getLatestDialog() instanceof WifiSelectionDialog);
	}
}
