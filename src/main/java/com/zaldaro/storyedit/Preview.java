/*
 * An ExpandableView whose toggle does not expand the view but calls an optional ToggleListener;
 * all three constructors chain to the three-argument one.
 */
package com.zaldaro.storyedit;

import android.content.Context;
import android.util.AttributeSet;

import org.obdarix.util.gui.ExpandableView;

public class Preview extends ExpandableView {

	public Preview(final Context context) {
		this(context, null, 0);
	}

	public Preview(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public Preview(final Context context, final AttributeSet attrs, final int defaultStyle) {
		super(context, attrs, defaultStyle);
	}
	
	public void setListener(ToggleListener listener) {
		this.listener = listener;
	}
	
	public interface ToggleListener {
		public void onToggle();
	}
	
	/**
	 * Stays null until setListener is called; while null, toggle does nothing.
	 */
	ToggleListener listener;
	
	// Toggling is handed to the listener instead of expanding the view itself
	@Override
	public void toggle() {
		if (listener != null) {
			listener.onToggle();
		}
	}
}
