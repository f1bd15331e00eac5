/*
 * Robolectric tests of the firmware update screen. Each test places a bb_MODEL_x.y.z.bin file on
 * the phone with firmware(), and the screen compares it with the version the camera reported. An
 * upload is expected only when the model matches and the file's version is newer. The camera side
 * is checked through the commands it received and the files on its card or in its home folder.
 */
package com.landavia.winycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.blaupunkt.dashcam.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FWUpdateTest extends AppTestBase {
	/**
	 * Reads a TextView from the view of the fragment shown now, so it must only be called while
	 * the update screen is current.
	 */
	private String shown(int id) {
		return ((TextView) current().getView().findViewById(id)).getText().toString();
	}

	@Test
	public void newerFirmwareIsUploadedToTheCamera() throws Exception {
		firmware("bb_WB17180_1.1.250.bin");
		openMenu();
		click(R.id.btn_fw_update);
		// The camera reports 1.1.246 for model WB17180, so the 1.1.250 file for the same model
		// counts as newer and is offered.
		assertEquals("1.1.246(WB17180)", shown(R.id.tv_blackbox_version));
		assertEquals("1.1.250(WB17180)", shown(R.id.tv_new_fw_version));
		click(R.id.btn_upload);
		press(DialogInterface.BUTTON_POSITIVE);
		// The upload runs in the background, so the test waits for the FW command. It then checks
		// that SD access was requested, that the file ended up in the camera's firmware folder,
		// and that the camera's build became 250.
		waitFor("the firmware command", () -> camera.received.contains("FW"));
		assertTrue(camera.received.contains("ACCESSSD"));
		assertTrue(new File(camera.home, "firmware/bb_WB17180_1.1.250.bin").exists());
		assertEquals("250", camera.identity.getProperty("build"));
		waitFor("the start screen", () -> current() instanceof StartFragment);
		assertEquals(str(R.string.fw_upload_succeed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedUploadIsReported() throws Exception {
		firmware("bb_WB17180_1.1.250.bin");
		// A folder carrying the firmware file's own name on the card is expected to make the
		// upload of that file fail. The failure toast is awaited because it comes from background
		// work.
		new File(camera.sd, "bb_WB17180_1.1.250.bin").mkdir();
		openMenu();
		click(R.id.btn_fw_update);
		click(R.id.btn_upload);
		press(DialogInterface.BUTTON_POSITIVE);
		String failed = str(R.string.fw_upload_failed);
		waitFor("the failure toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void firmwareNotNewerOrMissingIsNotUploaded() throws Exception {
		// Three cases that must not upload: an older build (200 is below 246), no file at all, and
		// a newer file for another model (WB17190), which the screen treats as not existing.
		File older = firmware("bb_WB17180_1.1.200.bin");
		openMenu();
		click(R.id.btn_fw_update);
		click(R.id.btn_upload);
		assertEquals(str(R.string.fw_already_last_version), ShadowToast.getTextOfLatestToast());
		click(R.id.btn_back);

		older.delete();
		click(R.id.btn_fw_update);
		assertEquals(str(R.string.fw_not_exist), shown(R.id.tv_new_fw_version));
		click(R.id.btn_upload);
		assertEquals(str(R.string.fw_not_exist), ShadowToast.getTextOfLatestToast());
		click(R.id.btn_back);

		firmware("bb_WB17190_1.1.250.bin");
		click(R.id.btn_fw_update);
		assertEquals(str(R.string.fw_not_exist), shown(R.id.tv_new_fw_version));
		// The previous step already left the same text as the latest toast. Resetting it makes the
		// check below prove that this click showed the toast again.
		ShadowToast.reset();
		click(R.id.btn_upload);
		assertEquals(str(R.string.fw_not_exist), ShadowToast.getTextOfLatestToast());
		// No SD access was requested, and the card still holds four entries, so nothing was
		// written to it.
		assertFalse(camera.received.contains("ACCESSSD"));
		assertEquals(4, camera.sd.listFiles().length);
	}
}
