/*
 * Stand-in for the outside kr.co.greenia library's check box, which no registry serves: a view
 * whose checked state shows as a green square and unchecked as a grey one, with its content
 * description, when it has one, written over it. It does not flip itself on a click, and takes no
 * click unless a listener is set, so a list row keeps its own click.
 */
package kr.co.greenia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageCheckBox extends ImageView {
	private boolean mChecked;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ImageCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
		setClickable(false);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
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

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence word = getContentDescription();
		if (word != null) {
			mTextPaint.setColor(mChecked ? 0xFFFFFFFF : 0xFF212121);
			float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
			canvas.drawText(word.toString(), getWidth() / 2f, y, mTextPaint);
		}
	}
}
