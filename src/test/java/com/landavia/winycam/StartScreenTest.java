/*
 * Robolectric tests of the start screen shown at launch, and of leaving it with back, which
 * disables the saved camera network, finishes the activity and kills the process.
 */
package com.landavia.winycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.widget.Button;

import com.blaupunkt.dashcam.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class StartScreenTest extends AppTestBase {
	@Test
	public void startShowsStartScreenWithVersion() {
		start();
		assertTrue(current() instanceof StartFragment);
		View root = current().getView();
		// Each of these buttons must be visible on the bare start screen, and the version button
		// must show the app version 1.0.2.
		for (int id : new int[] { R.id.btn_version, R.id.btn_start, R.id.btn_fw_download, R.id.btn_reset_passwd,
				R.id.btn_DownloadView, R.id.btn_back }) {
			assertEquals(View.VISIBLE, root.findViewById(id).getVisibility());
		}
		assertEquals("Version : 1.0.2", ((Button) root.findViewById(R.id.btn_version)).getText().toString());
	}

	@Test
	public void backOnBareStartScreenLeavesCameraWifiAndEnds() {
		// Two saved networks are enabled, the camera's and another one. Back must disable only the
		// network whose quoted SSID is the camera's.
		WifiConfiguration saved = new WifiConfiguration();
		saved.SSID = "\"" + CAMERA_SSID + "\"";
		int id = wifi().addNetwork(saved);
		wifi().enableNetwork(id, false);
		WifiConfiguration other = new WifiConfiguration();
		other.SSID = "\"HomeNet\"";
		int otherId = wifi().addNetwork(other);
		wifi().enableNetwork(otherId, false);
		start();

		activity.onBackPressed();

		assertFalse(shadowOf(wifi()).isNetworkEnabled(id));
		assertTrue(shadowOf(wifi()).isNetworkEnabled(otherId));
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
