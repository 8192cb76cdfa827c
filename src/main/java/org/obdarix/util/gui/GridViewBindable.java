/*
 * Wraps GridView so that isNotMeasuring is false only while the grid's own measure pass runs, and
 * lets an overscroll listener be attached.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import unnamed.Bindable;

/**
 * GridView that reports whether a measure pass is in progress.
 */
public class GridViewBindable extends GridView implements Bindable {
	private boolean measuring = false;
	Overscroller overscroller;
	
	public GridViewBindable(Context context) {
		super(context);
	}

	public GridViewBindable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewBindable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * One Overscroller is created on first use and reused; each call attaches it again with the
	 * given listener.
	 */
	public void setOnOverscrollListener(Overscroller.OverscrollListener listener){
		if (overscroller == null)
			overscroller = new Overscroller();
		overscroller.attach(getContext(), this, listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Set before and cleared after the superclass pass, so the flag is true only during it.
		measuring = true;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuring = false;
	}

	@Override
	public boolean isNotMeasuring() {
		return !measuring;
	}
}
