/*
 * Stand-in for the outside kr.co.greenia library's check box, which no registry serves: a view
 * whose checked state shows as a green square and unchecked as a grey one. It does not flip itself
 * on a click, and takes no click unless a listener is set, so a list row keeps its own click.
 */
package kr.co.greenia.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageCheckBox extends ImageView {
	private boolean mChecked;

	public ImageCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
		setClickable(false);
		setCheck(false);
	}

	public void setCheck(boolean checked) {
		mChecked = checked;
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(checked ? 0xFF2E7D32 : 0xFFBDBDBD);
		shape.setStroke(2, 0xFF424242);
		setImageDrawable(shape);
	}

	public boolean isChecked() {
		return mChecked;
	}
}
