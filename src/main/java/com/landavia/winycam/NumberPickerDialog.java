/*
 * Builds and shows an alert dialog holding a NumberPicker and an OK button. It returns the dialog
 * so the on_ok listener can read the chosen value through getNumberPicker.
 */
package com.landavia.winycam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.blaupunkt.dashcam.R;

public class NumberPickerDialog
{
	public static AlertDialog show(Context context, ViewGroup view, String title, int min, int max, int val, String[] disp_values, DialogInterface.OnClickListener on_ok)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setPositiveButton(context.getResources().getString(R.string.ok), on_ok);
		
		AlertDialog adlg = builder.create();
		
		View v_adlg = adlg.getLayoutInflater().inflate(R.layout.dlg_number_picker, view, false);
		
		adlg.setView(v_adlg);
		adlg.show();
		
		// Sizes the window to 300 by 300 density-independent pixels; at density 2.0 that is 600 by
		// 600 pixels. It is set after show so the shown window gets this size.
		float d = context.getResources().getDisplayMetrics().density;

		adlg.getWindow().setLayout((int)(300.0f * d), (int)(300.0f * d));
		
		// The picker is looked up only after show has installed the content. The range is set
		// before the value so the value is applied within it.
		NumberPicker np = getNumberPicker(adlg);
		np.setMinValue(min);
		np.setMaxValue(max);
		np.setValue(val);
		
		// Labels replace the numbers, so the array needs at least one entry per value from min to
		// max; for example, min 0 and max 4 need five strings.
		if(disp_values != null)
		{
			np.setDisplayedValues(disp_values);
		}
		
		return adlg;
	}
	
	public static NumberPicker getNumberPicker(AlertDialog dlg)
	{
		return (NumberPicker)dlg.findViewById(R.id.np_number_picker);
	}
}
