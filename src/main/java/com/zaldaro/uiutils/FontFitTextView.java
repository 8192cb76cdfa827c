package com.zaldaro.uiutils;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Attempts to automatically fit the text by reducing the textSize to fit.
 */

public class FontFitTextView extends TextView {

	public FontFitTextView(Context context) {
		super(context);
		initialise();
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

	/**
	 * A separate Paint lets sizes be probed without changing the view's own paint.
	 */
	private Paint paint;

	private void initialise() {
		paint = new Paint();
		paint.set(this.getPaint());
	}

	/**
	 * Re size the font so the specified text fits in the text box assuming the
	 * text box is the specified width.
	 */
	private void fitTextToWidth(String text, int specWidthPx) {
		// A width of 0, as from getWidth before layout, skips fitting.
		if (specWidthPx > 0) {
			int availableWidthPx = specWidthPx - getPaddingLeft()
					- getPaddingRight();

			// Searches 2 to 100 px and keeps low, the largest probed size that stays under the
			// width. Text too wide even at 2 px stays at 2, and short text ends just under 100.
			float low = 2;
			float high = 100;

			paint.set(this.getPaint());

			while ((high - low) > 0.5f) {
				final float middle = (low + high) / 2f;
				paint.setTextSize(middle);
				if (paint.measureText(text) >= availableWidthPx) {
					high = middle;
				} else {
					low = middle;
				}
				// binary search: stop once high and low are within half a unit
			}

			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int height = this.getMeasuredHeight();
		fitTextToWidth(this.getText().toString(), parentWidth);

		// Takes the full spec width whatever the text needs; the height is the one measured before
		// resizing.
		setMeasuredDimension(parentWidth, height);
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		fitTextToWidth(text.toString(), this.getWidth());
	}

	@Override
	protected void onSizeChanged(final int width, final int height,
			final int oldWidth, final int oldHeight) {
		// Only width changes affect fitting, so height-only changes skip it.
		if (width != oldWidth) {
			fitTextToWidth(this.getText().toString(), width);
		}
	}
}
