/*
 * Robolectric tests of start-screen jobs that reach the web server instead of the camera. They
 * cover comparing the app version with a store page written under webRoot, opening that page,
 * resetting the stored Wi-Fi password and downloading firmware. Some tests stop the web server to
 * check the failure messages. Store and firmware results come from background work, so the tests
 * wait for the visible effect instead of asserting right after a click.
 */
package com.landavia.winycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.blaupunkt.dashcam.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class StartJobsTest extends AppTestBase {
	/**
	 * Writes the store page the version check reads: the version sits in a span after a Current
	 * Version marker.
	 */
	private void storeLists(String version) throws Exception {
		Files.write(new File(webRoot, "store/details").toPath(),
				("<div>Current Version</div><span>" + version + "</span>").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void versionButtonComparesWithTheStore() throws Exception {
		// The app shows version 1.0.2 (see StartScreenTest), so a store version of 1.0.3 must show
		// the update button and the newer-version toast.
		storeLists("1.0.3");
		start();
		View newVersion = current().getView().findViewById(R.id.btn_new_version);
		waitFor("the update button", () -> newVersion.getVisibility() == View.VISIBLE);
		click(R.id.btn_version);
		assertEquals(str(R.string.new_version), ShadowToast.getTextOfLatestToast());

		storeLists("1.0.2");
		// The fragment's mLastestAppVersion field is cleared by reflection before each new check,
		// so that the next click looks at the store page again.
		ReflectionHelpers.setField(current(), "mLastestAppVersion", null);
		click(R.id.btn_version);
		waitFor("the update button hidden", () -> newVersion.getVisibility() == View.INVISIBLE);
		click(R.id.btn_version);
		assertEquals(str(R.string.latest_version), ShadowToast.getTextOfLatestToast());

		// With the web server stopped and the field cleared, the check must fail and say so in a
		// toast.
		web.stop();
		ReflectionHelpers.setField(current(), "mLastestAppVersion", null);
		click(R.id.btn_version);
		assertEquals(str(R.string.new_version_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateButtonOpensTheStorePageInTheBrowser() {
		// A viewer is registered for ACTION_VIEW of the store URL with type text/html. Clicking
		// the update button must then open that URL.
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "org.example.viewer";
		viewer.activityInfo.name = "org.example.viewer.PageActivity";
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.parse(MarketVersionChecker.getUri("com.landavia.winycam")), "text/html");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, viewer);
		start();
		click(R.id.btn_new_version);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The store URL is the store address's /store/details path with the package name passed as
		// id.
		assertEquals("http://127.0.0.3/store/details?id=com.landavia.winycam", opened.getDataString());

		// A second handler is added that also answers ACTION_MAIN with CATEGORY_INFO in its own
		// package. The app must now aim the view intent explicitly at that handler's activity.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.web";
		browser.activityInfo.name = "org.example.web.BrowserActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_INFO).setPackage("org.example.web"), browser);
		click(R.id.btn_new_version);
		opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://127.0.0.3/store/details?id=com.landavia.winycam", opened.getDataString());
		assertEquals("org.example.web.BrowserActivity", opened.getComponent().getClassName());
	}

	@Test
	public void resetPasswordStoresTheDefault() {
		start();
		// A non-default password is stored first, so the reset visibly puts the default back.
		WinySingleton.getInstance().putStringPreference("WIFI_PASSWORD", "abcdefgh");
		click(R.id.btn_reset_passwd);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("00000000", WinySingleton.getInstance().getStringPreference("WIFI_PASSWORD"));
		assertEquals(str(R.string.cfg_dlg_pwd_reset_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firmwareDownloadReplacesTheOlderFirmware() throws Exception {
		start();
		// The MODEL preference sets which firmware is looked for. The older 1.1.200 file on the
		// phone must be removed once 1.1.250 has been downloaded.
		WinySingleton.getInstance().putStringPreference("MODEL", "WB17180");
		File old = firmware("bb_WB17180_1.1.200.bin");

		click(R.id.btn_fw_download);
		// The download offer appears after a background check, so it is awaited before it is
		// accepted.
		waitFor("the download offer", () -> latestAlert() != null && latestAlert().isShowing());
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor("the download", () -> str(R.string.fw_download_succeed).equals(ShadowToast.getTextOfLatestToast()));
		File fresh = new File(MyApplication.FIRMWARE_PATH, "bb_WB17180_1.1.250.bin");
		assertTrue(Files.readString(fresh.toPath()).contains("1.1.250"));
		assertFalse(old.exists());
	}

	@Test
	public void firmwareDownloadSaysWhenNothingIsToBeHad() throws Exception {
		start();
		WinySingleton.getInstance().putStringPreference("MODEL", "WB17180");
		// With 1.1.250 already on the phone, the download reports that the latest version exists.
		// With the server down, the toast joins the connection failure and the retry hint with a
		// newline.
		firmware("bb_WB17180_1.1.250.bin");
		click(R.id.btn_fw_download);
		String same = str(R.string.fw_last_version_exist);
		waitFor("the same-version toast", () -> same.equals(ShadowToast.getTextOfLatestToast()));

		web.stop();
		click(R.id.btn_fw_download);
		String down = str(R.string.fw_server_notconnect) + "\n" + str(R.string.retry_check_network);
		waitFor("the server-down toast", () -> down.equals(ShadowToast.getTextOfLatestToast()));
	}
}
