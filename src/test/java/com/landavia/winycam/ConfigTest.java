/*
 * Tests the settings screen end to end: openSettings opens the menu, taps the settings button and
 * waits for the loading toast, after which a test taps rows of the three list columns lv_menu1 to
 * lv_menu3 and presses dialog buttons. The results are checked on the camera side, in the commands
 * the camera received, the setup.cfg on its card and its stored identity, and on the app side, in
 * column selections, toasts and the fragment on screen. The last test calls ConfigManager's static
 * load and save methods through reflection with files in the temporary folder.
 */
package com.landavia.winycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.blaupunkt.dashcam.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class ConfigTest extends AppTestBase {
	/**
	 * Returns only after the cfg_loading_completed toast, since the settings are read from the
	 * camera in the background.
	 */
	private ConfigFragment openSettings() {
		openMenu();
		click(R.id.btn_config_view);
		String loaded = str(R.string.cfg_loading_completed);
		waitFor("the settings", () -> loaded.equals(ShadowToast.getTextOfLatestToast()));
		return (ConfigFragment) current();
	}

	private void tap(int listId, int position) {
		ListView lv = (ListView) current().getView().findViewById(listId);
		// A null view is passed; the position also serves as the row id.
		lv.performItemClick(null, position, position);
		idle();
	}

	private ConfigListAdapter adapter(int listId) {
		return (ConfigListAdapter) ((ListView) current().getView().findViewById(listId)).getAdapter();
	}

	private String cameraSetup() throws Exception {
		// camera.sd is the folder holding the card contents of this test's camera copy.
		return new String(Files.readAllBytes(new File(camera.sd, "setup.cfg").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void changedSettingIsSentToTheCamera() throws Exception {
		openSettings();
		assertEquals(0, adapter(R.id.lv_menu3).getSelectedIdx());
		tap(R.id.lv_menu3, 1);
		click(R.id.btn_send);
		press(DialogInterface.BUTTON_POSITIVE);
		// CFG is waited for because it is the last command of the save; by then ACCESSSD must have
		// been received too.
		waitFor("the settings finish command", () -> camera.received.contains("CFG"));
		assertTrue(camera.received.contains("ACCESSSD"));
		String setup = cameraSetup();
		assertTrue(setup.contains("statusUseEventMode=1\n"));
		assertTrue(setup.contains("statusBackCameraQuility=1\n"));
		assertTrue(setup.contains("serialNumber=WB0000001\n"));
		waitFor("the start screen", () -> current() instanceof StartFragment);
	}

	@Test
	public void resetAppliesTheDefaults() throws Exception {
		// The card's file is changed before the screen opens, so the loaded value differs from the
		// default that the reset must bring back.
		Files.write(new File(camera.sd, "setup.cfg").toPath(),
				cameraSetup().replace("statusUseEventMode=0", "statusUseEventMode=1").getBytes(StandardCharsets.UTF_8));
		openSettings();
		tap(R.id.lv_menu2, 2);
		assertEquals(1, adapter(R.id.lv_menu3).getSelectedIdx());
		tap(R.id.lv_menu1, 2);
		// Cleared so that the toast of the first load cannot satisfy the wait for the reload.
		ShadowToast.reset();
		press(DialogInterface.BUTTON_POSITIVE);
		String loaded = str(R.string.cfg_loading_completed);
		waitFor("the reload", () -> loaded.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(ConfigManager.BCFG_USE_EVENT_MODE_DEFAULT, adapter(R.id.lv_menu3).getSelectedIdx());
		tap(R.id.lv_menu2, 2);
		assertEquals(ConfigManager.BCFG_BACK_CAMERA_QUILITY_DEFAULT, adapter(R.id.lv_menu3).getSelectedIdx());
	}

	@Test
	public void formatEmptiesTheCard() {
		openSettings();
		tap(R.id.lv_menu1, 3);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor("the format command", () -> camera.received.contains("FORMAT"));
		waitFor("the start screen", () -> current() instanceof StartFragment);
		// After FORMAT the card folder must hold no files at all.
		assertEquals(0, camera.sd.listFiles().length);
	}

	@Test
	public void passwordNeedsEightCharacters() {
		openSettings();
		tap(R.id.lv_menu1, 4);
		tap(R.id.lv_menu2, 0);
		((EditText) shadowOf(latestAlert()).getView()).setText("abc1234");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(str(R.string.cfg_dlg_pwd_try_again), ShadowToast.getTextOfLatestToast());

		tap(R.id.lv_menu2, 0);
		((EditText) shadowOf(latestAlert()).getView()).setText("abcd1234");
		press(DialogInterface.BUTTON_POSITIVE);
		// The second press confirms the password in the next dialog.
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor("the password stored", () -> "abcd1234".equals(WinySingleton.getInstance().getStringPreference("WIFI_PASSWORD")));
		assertEquals("abcd1234", camera.identity.getProperty("wifiPassword"));
		assertFalse(camera.received.contains("SETPWD abc1234"));
	}

	@Test
	public void refusedSaveIsReported() throws Exception {
		openSettings();
		// A folder in the place of setup.update makes writing the saved settings fail, which must
		// end in the cfg_save_err toast with the menu back on screen.
		new File(camera.sd, "setup.update").mkdir();
		click(R.id.btn_send);
		press(DialogInterface.BUTTON_POSITIVE);
		String err = str(R.string.cfg_save_err);
		waitFor("the save error", () -> err.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(current() instanceof MenuFragment);
	}

	@Test
	public void saveEndingAfterTheScreenIsLeftChangesNothing() throws Exception {
		openSettings();
		click(R.id.btn_send);
		press(DialogInterface.BUTTON_POSITIVE);
		// The screen is left while the save is still running; the sleep and the idle let its late
		// result be delivered, which must not change the screen.
		activity.getFragmentManager().popBackStackImmediate();
		waitFor("the settings finish command", () -> camera.received.contains("CFG"));
		Thread.sleep(500);
		idle();
		assertTrue(current() instanceof MenuFragment);
	}

	@Test
	public void failedLoadLeavesTheScreen() throws Exception {
		openMenu();
		// Without setup.cfg the load fails; the second half shows the same toast when the camera
		// cannot be reached at all.
		new File(camera.sd, "setup.cfg").delete();
		click(R.id.btn_config_view);
		String fail = str(R.string.cfg_dlg_pwd_fail);
		waitFor("the refusal toast", () -> fail.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(current() instanceof MenuFragment);

		ShadowToast.reset();
		camera.stop();
		click(R.id.btn_config_view);
		waitFor("the failure toast", () -> fail.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(current() instanceof MenuFragment);
		// The camera is started again so it is running when stopStandIns stops it.
		camera.start();
	}

	@Test
	public void nativeLoadAndSaveKeepUnknownLines() throws Exception {
		File cfg = tmp.newFile("in.cfg");
		File out = new File(tmp.getRoot(), "out.cfg");
		// The input holds a comment line, a key with no field (foo) and an index outside the
		// two-element cameraInfo array (7).
		Files.write(cfg.toPath(), "# head\ntimeZone=-5\ncameraInfo.1.sharpness=70\nadas_info.adas_fvsa=1\nfoo=3\ncameraInfo.7.brightness=1\n"
				.getBytes(StandardCharsets.UTF_8));
		ConfigData data = ReflectionHelpers.callStaticMethod(ConfigManager.class, "nativeLoadConfig",
				ClassParameter.from(String.class, cfg.getPath()));
		assertEquals(-5, data.timeZone);
		assertEquals(70, data.cameraInfo[1].sharpness);
		assertEquals(1, data.adas_info.adas_fvsa);
		data.timeZone = 3;
		data.cameraInfo[1].sharpness = 20;
		int ret = ReflectionHelpers.callStaticMethod(ConfigManager.class, "nativeSaveOemConfig",
				ClassParameter.from(ConfigData.class, data), ClassParameter.from(String.class, cfg.getPath()),
				ClassParameter.from(String.class, out.getPath()));
		assertEquals(0, ret);
		// Only the two changed values differ; every other line, including the unknown ones, is
		// copied unchanged and in the same order.
		assertEquals("# head\ntimeZone=3\ncameraInfo.1.sharpness=20\nadas_info.adas_fvsa=1\nfoo=3\ncameraInfo.7.brightness=1\n",
				new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));

		String missing = new File(tmp.getRoot(), "missing.cfg").getPath();
		// A missing input file makes the load return null and the save return a negative value.
		assertNull(ReflectionHelpers.callStaticMethod(ConfigManager.class, "nativeLoadConfig",
				ClassParameter.from(String.class, missing)));
		int failed = ReflectionHelpers.callStaticMethod(ConfigManager.class, "nativeSaveOemConfig",
				ClassParameter.from(ConfigData.class, data), ClassParameter.from(String.class, missing),
				ClassParameter.from(String.class, out.getPath()));
		assertTrue(failed < 0);
	}
}
