/*
 * ListView that draws the row at selectedPosition fully opaque and every other row at 60% alpha,
 * matching rows by their tag_position tag.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;

import com.zaldaro.R;

public class ListViewBindableTransparent extends ListViewBindable {
	int selectedPosition = -1;
	public ListViewBindableTransparent(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this, getChildStaticTransformation would not be called for the children.
		setStaticTransformationsEnabled(true);
	}

	@Override
	public void setSelection(int position) {
		selectedPosition = position;
		super.setSelection(position);
	}

	public void selectAndScroll(int pos) {
		selectedPosition = pos;
		setItemChecked(pos, true);		
		smoothScrollToPosition(pos);		
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		t.clear();
		Integer tag = (Integer) child.getTag(R.id.tag_position);
		// Rows that lack the tag are dimmed; for example, selectedPosition 3 makes only the child
		// tagged 3 opaque.
		t.setAlpha(tag != null && selectedPosition == tag ? 1f : .6f);
        return true;
	}
}
