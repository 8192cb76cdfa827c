/*
 * ProgressBar that draws a two-digit number, "00" at first, centered over the bar in white
 * 20-pixel sans-serif text. setValue changes the number and redraws.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircleProgress extends ProgressBar {
	private String text="00";
	private int textX;
	private float textY;
	Paint paint=new Paint(Paint.SUBPIXEL_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
	
	

	

	
	public CircleProgress(Context context) {
		super(context);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(20);
	}

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(20);
	}

	public CircleProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(20);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// calculat text position .
		paint.getFontMetrics();
		// Ascent is negative, so this gives the full font height: with ascent -15 and descent 5 it
		// is 20.
		float fontTotalHeight = Math.abs(-paint.ascent() + paint.descent());

		textX=w/2;
		// The baseline sits half a font height below the center: for h 100 and a font height of
		// 20, textY is 60.
		textY=fontTotalHeight / 2 + h/2;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The text is drawn after super so it appears on top of the progress drawing.
		canvas.drawText(text,textX,textY,paint);
	}

	public void setValue(int value){
		// Numbers are zero-padded to two digits: 5 gives "05", and 123 stays "123".
		this.text=String.format("%02d", value);
		invalidate();
	}
}
