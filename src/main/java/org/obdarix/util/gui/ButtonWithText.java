/*
 * A plain LinearLayout subclass with no added behavior, usable from XML through its attribute
 * constructor.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ButtonWithText extends LinearLayout {
	/** construct a new instance. */
	public ButtonWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
