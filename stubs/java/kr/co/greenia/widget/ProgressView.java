/*
 * Stand-in for the outside kr.co.greenia library's progress overlay, which no registry serves: a
 * spinner and a message laid over the given view group until dismissed.
 */
package kr.co.greenia.widget;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressView {
	private final ViewGroup mRoot;
	private final LinearLayout mOverlay;
	private final TextView mMessage;

	public ProgressView(Activity activity, ViewGroup root) {
		mRoot = root;
		mOverlay = new LinearLayout(activity);
		mOverlay.setGravity(Gravity.CENTER);
		mOverlay.setBackgroundColor(0xAA000000);
		mOverlay.setClickable(true);
		mOverlay.addView(new ProgressBar(activity));
		mMessage = new TextView(activity);
		mMessage.setTextColor(Color.WHITE);
		mOverlay.addView(mMessage);
	}

	public void setMessage(String message) {
		mMessage.setText(message);
	}

	public void show() {
		if (mOverlay.getParent() == null) {
			mRoot.addView(mOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void dismiss() {
		mRoot.removeView(mOverlay);
	}
}
