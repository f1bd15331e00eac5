/*
 * Stand-in for the outside kr.co.greenia library's dialog helper, which no registry serves: shows
 * an AlertDialog whose buttons call the listeners that the caller gives.
 */
package kr.co.greenia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SimpleDialog {
	public enum BtnMode { YES_NO }

	public static AlertDialog showAlertDialog(Context context, String title, String message, BtnMode mode,
			DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, yes)
				.setNegativeButton(android.R.string.no, no)
				.show();
	}
}
