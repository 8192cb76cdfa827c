/*
 * DynamicGridView that blocks dragging while it is being measured and reports its edit mode as the
 * Checkable2 checked state. It can therefore serve as an AccordionScrollView lock that stops the
 * scroll view from intercepting touches while the grid is being edited.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.util.AttributeSet;

import org.askerov.dynamicgrid.DynamicGridView;

import unnamed.Checkable2;
import unnamed.DragAllowable;

public class DynamicGridViewBindable extends DynamicGridView implements
		DragAllowable,Checkable2 {

	public DynamicGridViewBindable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean measuring = false;

	@Override
	public boolean isDragAllowed() {
		return !measuring;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measuring = true;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuring = false;
	}

	@Override
	public boolean isChecked() {
		return isEditMode();
	}

}
