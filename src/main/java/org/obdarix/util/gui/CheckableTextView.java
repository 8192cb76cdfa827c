/*
 * TextView that adds Android's checked state to its drawable state, so state-list drawables and
 * colors can react to setChecked or toggle.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

public class CheckableTextView extends TextView implements Checkable {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
	private boolean checked;

	public CheckableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {		
		return checked;
	}

	/** update drawable when states are changed.*/
	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is requested so that mergeDrawableStates has room for state_checked.
		int[] drawableState = super.onCreateDrawableState(extraSpace+1);

		if(isChecked()){
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}

		return drawableState;
	}
	
	public void setChecked(boolean checked) {
		// Refreshing only on a real change avoids rebuilding the drawable state on repeated calls
		// with the same value.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
