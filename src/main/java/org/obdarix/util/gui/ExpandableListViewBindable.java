/*
 * isNotMeasuring returns false only from the moment this list's onMeasure starts until the
 * superclass measure pass returns.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import unnamed.Bindable;

/**
 * ExpandableListView that reports whether a measure pass is in progress.
 */
public class ExpandableListViewBindable extends ExpandableListView implements Bindable {
	private boolean measuring = false;
	
	public ExpandableListViewBindable(Context context) {
		super(context);
	}

	public ExpandableListViewBindable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableListViewBindable(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Any code reached from inside the superclass pass sees the flag raised, and the flag is
		// lowered once that pass returns.
		measuring = true;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuring = false;
	}

	@Override
	public boolean isNotMeasuring() {
		return !measuring;
	}
}
