/*
 * Robolectric tests of viewing camera media: live view, the camera's recordings list and the list
 * of downloaded files. All three end in PlayerActivity, started with an Intent whose src array and
 * mode, channel and notConnected extras the tests check. Items are chosen with performItemClick
 * before the play, download or delete button is clicked, so selection has to come first. The last
 * test hands PlayerActivity results back to the fragments and checks which screen each result
 * leads to.
 */
package com.landavia.winycam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.blaupunkt.dashcam.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MediaTest extends AppTestBase {
	private ListView list(int id) {
		return (ListView) current().getView().findViewById(id);
	}

	private String name(ListView lv, int position) {
		return ((FileListAdapter.Item) lv.getAdapter().getItem(position)).name;
	}

	private Intent startedPlayer() {
		// Takes the next started activity from the shadow, so each call consumes one launch. It
		// fails the test unless that launch was PlayerActivity.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private int rearCamCommands() {
		// Counts the REARCAM lines in the camera's received commands, repeats included, which is
		// how the live-view test tells whether a second command went out.
		return Collections.frequency(camera.received, "REARCAM");
	}

	@Test
	public void liveViewPlaysTheCameraStream() throws Exception {
		openMenu();
		click(R.id.btn_live_view);
		Intent live = startedPlayer();
		// Live view plays an RTSP stream from the camera address, with mode 0.
		assertArrayEquals(new String[] { "rtsp://127.0.0.2:5555/live.ch0" }, live.getStringArrayExtra("src"));
		assertEquals(0, live.getIntExtra("mode", -1));
		// The rear-camera command is sent in the background after live view opens, so the test
		// waits for exactly one.
		waitFor("the rear-camera command", () -> rearCamCommands() == 1);

		// With the reported build_date set to 245, a second live view must not send REARCAM again.
		// The fixed sleep gives any background send time to happen before the count is checked at
		// 1.
		FWManager.getInstance().getBlackBoxFWVersion().build_date = 245;
		click(R.id.btn_live_view);
		startedPlayer();
		Thread.sleep(500);
		assertEquals(1, rearCamCommands());
	}

	@Test
	public void recordingsAreListedPlayedAndDownloaded() throws Exception {
		openMenu();
		click(R.id.btn_vod_view);
		// The camera lists three recordings. Clicking the cb_e filter leaves two, with the PRK
		// file first and the INF file second.
		waitFor("the recordings", () -> list(R.id.lv_vodlist).getCount() == 3);
		click(R.id.cb_e);
		waitFor("the filtered list", () -> list(R.id.lv_vodlist).getCount() == 2);
		assertEquals("PRK_20261201_230000.avi", name(list(R.id.lv_vodlist), 0));
		assertEquals("INF_20261201_101500.avi", name(list(R.id.lv_vodlist), 1));

		// Position 1 is the INF recording. Play must then get its HTTP URL under /mmc/ on the
		// camera, with mode 1.
		list(R.id.lv_vodlist).performItemClick(null, 1, 1);
		click(R.id.btn_play);
		Intent play = startedPlayer();
		assertArrayEquals(new String[] { "http://127.0.0.2/mmc/INF_20261201_101500.avi" }, play.getStringArrayExtra("src"));
		assertEquals(1, play.getIntExtra("mode", -1));

		click(R.id.btn_download);
		File got = new File(MyApplication.DOWNLOAD_PATH, "INF_20261201_101500.avi");
		// The done toast fills its %1$d placeholder with the count 1. The downloaded file is then
		// compared byte for byte with the one on the camera's card.
		waitFor("the download", () -> got.exists() && str(R.string.vod_download_done).replace("%1$d", "1")
				.equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(Files.readAllBytes(new File(camera.sd, got.getName()).toPath()), Files.readAllBytes(got.toPath()));
		assertTrue(camera.received.contains("ACCESSSD"));
	}

	@Test
	public void downloadListFiltersPlaysAndDeletes() throws Exception {
		File dir = new File(MyApplication.DOWNLOAD_PATH);
		dir.mkdirs();
		// Three .avi files with INF, EVT and PRK prefixes are written next to a text file. Only
		// the three .avi files are listed, and the cb_n filter leaves two, with PRK_3.avi first.
		for (String n : new String[] { "INF_1.avi", "EVT_2.avi", "PRK_3.avi", "note.txt" }) {
			Files.write(new File(dir, n).toPath(), n.getBytes());
		}
		start();
		click(R.id.btn_DownloadView);
		waitFor("the files", () -> list(R.id.lv_downloadlist).getCount() == 3);
		click(R.id.cb_n);
		waitFor("the filtered list", () -> list(R.id.lv_downloadlist).getCount() == 2);
		assertEquals("PRK_3.avi", name(list(R.id.lv_downloadlist), 0));

		list(R.id.lv_downloadlist).performItemClick(null, 0, 0);
		click(R.id.btn_play);
		// The first play opens a channel chooser, where the second item is picked and then
		// cancelled. The next play, confirmed straight away, must still carry channel 0. The third
		// play confirms item 1 and must carry channel 1.
		latestAlert().getListView().performItemClick(null, 1, 1);
		press(DialogInterface.BUTTON_NEGATIVE);
		click(R.id.btn_play);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, startedPlayer().getIntExtra("channel", -1));
		click(R.id.btn_play);
		AlertDialog choose = latestAlert();
		choose.getListView().performItemClick(null, 1, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent play = startedPlayer();
		assertArrayEquals(new String[] { new File(dir, "PRK_3.avi").getAbsolutePath() }, play.getStringArrayExtra("src"));
		// Local playback uses the file's absolute path with mode 2, and notConnected is 1.
		assertEquals(2, play.getIntExtra("mode", -1));
		assertEquals(1, play.getIntExtra("channel", -1));
		assertEquals(1, play.getIntExtra("notConnected", -1));

		// After confirmation, delete removes only the selected PRK_3.avi, and the toast reports
		// one deleted file.
		click(R.id.btn_delete);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(dir, "PRK_3.avi").exists());
		assertTrue(new File(dir, "EVT_2.avi").exists());
		assertEquals(str(R.string.dl_num_files_deleted).replace("%1$d", "1"), ShadowToast.getTextOfLatestToast());

		((DownloadListFragment) current()).readDownloadList();
		activity.getFragmentManager().popBackStackImmediate();
		Thread.sleep(500);
		idle();
		assertTrue(current() instanceof StartFragment);
	}

	@Test
	public void playerResultsAreActedOn() {
		openMenu();
		click(R.id.btn_live_view);
		Intent live = startedPlayer();
		// The player is built from the very intent the app launched, so that intent's extras set
		// the channel label and the buttons.
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, live).setup().get();
		assertEquals(str(R.string.pl_channel_front), ((TextView) player.findViewById(R.id.tv_channel)).getText().toString());
		player.findViewById(R.id.btn_vod_view).performClick();
		assertEquals(PlayerActivity.RESULT_VOD_VIEW, shadowOf(player).getResultCode());
		// The player's result code is handed to the main activity as the result of that launch,
		// and RESULT_VOD_VIEW must lead to the recordings list.
		shadowOf(activity).receiveResult(live, shadowOf(player).getResultCode(), null);
		idle();
		assertTrue(current() instanceof VODListFragment);

		click(R.id.btn_back);
		click(R.id.btn_download_view);
		// RESULT_LIVE_VIEW given to the downloads screen reached from the menu returns to the menu
		// and starts live view again.
		current().onActivityResult(0, PlayerActivity.RESULT_LIVE_VIEW, null);
		idle();
		assertTrue(current() instanceof MenuFragment);
		live = startedPlayer();
		player = Robolectric.buildActivity(PlayerActivity.class, live).setup().get();
		// A playback error during live view finishes the player with RESULT_CAMERA_LOST, which
		// must send the app back to the start screen.
		shadowOf((VideoView) player.findViewById(R.id.vv_player)).getOnErrorListener().onError(null, 1, 0);
		assertTrue(player.isFinishing());
		assertEquals(PlayerActivity.RESULT_CAMERA_LOST, shadowOf(player).getResultCode());
		shadowOf(activity).receiveResult(live, shadowOf(player).getResultCode(), null);
		idle();
		assertTrue(current() instanceof StartFragment);

		// A DownloadListFragment put straight onto the back stack must ignore RESULT_LIVE_VIEW and
		// stay shown.
		DownloadListFragment recreated = new DownloadListFragment();
		activity.getFragmentManager().beginTransaction().replace(R.id.container, recreated).addToBackStack(null).commit();
		idle();
		recreated.onActivityResult(0, PlayerActivity.RESULT_LIVE_VIEW, null);
		idle();
		assertTrue(current() == recreated);

		// Offline playback (notConnected 1, channel 1) hides the live-view button and labels the
		// rear channel. A playback error must then leave the player open.
		Intent offline = new Intent(activity, PlayerActivity.class).putExtra("src", new String[] { "/x.avi" })
				.putExtra("mode", 2).putExtra("channel", 1).putExtra("notConnected", 1);
		player = Robolectric.buildActivity(PlayerActivity.class, offline).setup().get();
		assertEquals(View.GONE, player.findViewById(R.id.btn_live_view).getVisibility());
		assertEquals(str(R.string.pl_channel_rear), ((TextView) player.findViewById(R.id.tv_channel)).getText().toString());
		shadowOf((VideoView) player.findViewById(R.id.vv_player)).getOnErrorListener().onError(null, 1, 0);
		assertFalse(player.isFinishing());
	}
}
