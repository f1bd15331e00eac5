package com.landavia.winycam;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.blaupunkt.dashcam.R;

/*
 * Plays the sources of the extra src one after another with the platform's VideoView. mode is 0
 * for live view, 1 for a recording on the camera and 2 for a downloaded file; channel 0 is the
 * front camera and 1 the rear, shown as a label since the platform player can't choose a stream.
 * When connected (notConnected 0) it offers live view and the recordings, finishing with result 1
 * or 2; an error while playing from the camera finishes with 4 (camera lost); back returns.
 */
public class PlayerActivity extends Activity implements View.OnClickListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public static final int RESULT_LIVE_VIEW = 1;
	public static final int RESULT_VOD_VIEW = 2;
	public static final int RESULT_CAMERA_LOST = 4;

	private String[] mSources;
	private int mMode;
	private int mIndex;
	private VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);

		mSources = getIntent().getStringArrayExtra("src");
		mMode = getIntent().getIntExtra("mode", 0);
		boolean connected = getIntent().getIntExtra(MainActivity.EXTRA_NOT_CONNECTED, 0) == 0;

		((TextView) findViewById(R.id.tv_channel)).setText(getIntent().getIntExtra("channel", 0) == 1
				? R.string.pl_channel_rear : R.string.pl_channel_front);
		for (int id : new int[] { R.id.btn_live_view, R.id.btn_vod_view }) {
			Button btn = (Button) findViewById(id);
			btn.setOnClickListener(this);
			btn.setVisibility(connected ? View.VISIBLE : View.GONE);
		}

		mVideoView = (VideoView) findViewById(R.id.vv_player);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnErrorListener(this);
		play(0);
	}

	private void play(int index) {
		mIndex = index;
		if (mSources != null && index < mSources.length) {
			mVideoView.setVideoURI(Uri.parse(mSources[index]));
			mVideoView.start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		play(mIndex + 1);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mMode == 0 || mMode == 1) {
			setResult(RESULT_CAMERA_LOST);
			finish();
		} else {
			play(mIndex + 1);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		setResult(v.getId() == R.id.btn_live_view ? RESULT_LIVE_VIEW : RESULT_VOD_VIEW);
		finish();
	}
}
