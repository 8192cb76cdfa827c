/*
 * Wraps LinearLayout so that isNotMeasuring answers false only while the layout's own onMeasure is
 * running.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import unnamed.Bindable;

/**
 * LinearLayout that reports whether a measure pass is in progress.
 */
public class LinearLayoutBindable extends LinearLayout implements Bindable {
	private boolean measuring = false;

	public LinearLayoutBindable(Context context) {
		super(context);
	}

	public LinearLayoutBindable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearLayoutBindable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The flag brackets the superclass pass, so checks made while children are measured see it
		// set.
		measuring = true;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuring = false;
	}

	@Override
	public boolean isNotMeasuring() {
		return !measuring;
	}
}
