/*
 * FrameLayout subclass that adds only a constructor taking a Context.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.widget.FrameLayout;

public class MenuOverlayView extends FrameLayout {
	public MenuOverlayView(Context context) {
		super(context);
	}
}
