/*
 * Stand-in for the outside kr.co.greenia library's toast helper, which no registry serves: one
 * shared instance that shows a short Toast.
 */
package kr.co.greenia.widget;

import android.content.Context;
import android.widget.Toast;

public class SimpleToast {
	private static SimpleToast sInstance;
	private Context mContext;

	public static SimpleToast getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SimpleToast();
		}
		sInstance.mContext = context.getApplicationContext();
		return sInstance;
	}

	public void showToast(String text) {
		Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
	}
}
