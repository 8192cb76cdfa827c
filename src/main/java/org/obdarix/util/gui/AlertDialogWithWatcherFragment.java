/*
 * Dialog fragment base that adds a TextWatcher made by the subclass and shows a valid or invalid
 * icon at the right edge of a text field through setIconFor.
 */
package org.obdarix.util.gui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextWatcher;
import android.widget.TextView;

public abstract class AlertDialogWithWatcherFragment extends
		AlertDialogFragment {

	final public TextWatcher watcher;

	public AlertDialogWithWatcherFragment() {
		super();
		watcher = createWatcher();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog ret = super.onCreateDialog(savedInstanceState);
		if (watcher != null)
			handler.post(new Runnable() {
				public void run() {
					// run the watcher once to set the initial state.
					watcher.onTextChanged(null, 0, 0, 0);
				}
			});
		return ret;
	}

	protected abstract TextWatcher createWatcher();

	public void setIconFor(boolean valid, TextView editText) {
		int drawable = getIconResId(valid);
		editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
	}

	protected abstract int getIconResId(boolean valid);
}
