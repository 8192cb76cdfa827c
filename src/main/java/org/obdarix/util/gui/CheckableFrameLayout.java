/*
 * FrameLayout whose checked state follows setSelected. A checked layout has a light blue
 * background; an unchecked one has its background removed.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable {

	private boolean checked;

	public CheckableFrameLayout(Context context) {
		super(context);
	}

	public CheckableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// This keeps selection and check state in step; calling setChecked alone does not change
		// selection.
		setChecked(selected);
	}
	@SuppressWarnings("deprecation")
	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		if (checked)
			setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
		else
			setBackgroundResource(0);
	}

	@Override
	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void toggle() {
		this.setChecked(!this.checked);
	}
}
