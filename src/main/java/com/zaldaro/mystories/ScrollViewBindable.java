package com.zaldaro.mystories;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import unnamed.Bindable;

/**
 * ScrollView that reports whether a measure pass is in progress, so a thumbnail bound inside it
 * while measuring does not join the client registry.
 */
public class ScrollViewBindable extends ScrollView implements Bindable {
	private boolean measuring = false;

	public ScrollViewBindable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measuring = true;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuring = false;
	}

	@Override
	public boolean isNotMeasuring() {
		return !measuring;
	}
}
