/*
 * Text field whose dropdown suggestions come from a history list kept most-recent-first.
 * setHistory must be called before any commit, because commitEntry uses the list directly. It
 * installs key and editor-action listeners that both lead to commitEntry, which hides the
 * keyboard, reports the text, moves the text to the front of the list and rebuilds the adapter.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.LinkedList;

public class AutoCompleteEdit extends AutoCompleteTextView {
	private OnEntryCommittedListener listener;
	private LinkedList<String> history;


	// ======================================构造===============================================
	public AutoCompleteEdit(Context context) {
		super(context);
	}

	public AutoCompleteEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoCompleteEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// ============================================================================

	/**
	 * 设置历史记录信息.
	 * 
	 * @param history
	 *            历史列表
	 * @param listener
	 *            观察者
	 */
	public void setHistory(LinkedList<String> history,
			OnEntryCommittedListener listener) {
		this.history = history;
		this.listener = listener;
		refreshAdapter();

		setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				switch (keyCode) {
				// Both key codes are consumed on key down and key up, but the commit runs only on
				// ACTION_UP, so one press commits once.
				case 66:
				case 84:
					ret = true;
					if (event.getAction() == KeyEvent.ACTION_UP)
						commitEntry();
					break;
				}
				return ret;
			}
		});

		setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean ret = true;
				switch (actionId) {
				// These two actions are passed on to default handling; any other IME action
				// commits the entry.
				case EditorInfo.IME_NULL:
				case EditorInfo.IME_ACTION_NONE:
					ret = false;
					break;
				default:
					commitEntry();
					break;
				}
				return ret;
			}
		});
	}

	/** 隐藏键盘，提交条目之. */
	public void commitEntry() {
		hideKeyboard();
		dismissDropDown();
		String value = getText().toString();
		if(listener!=null)
			listener.onEntryCommitted(value);
		// Removing before addFirst keeps a single copy: with history [b, a], committing "a" gives
		// [a, b]. The caller's list is changed in place.
		history.remove(value);
		history.addFirst(value);
		refreshAdapter();
	}

	/** 隐藏键盘 . */
	public void hideKeyboard() {
		InputMethodManager manager = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(this.getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/** update the history record. */
	private void refreshAdapter() {

		// The adapter holds an array copy of the list, so it has to be rebuilt after every change
		// to history.
		String[] array = history.toArray(new String[0]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_dropdown_item_1line, array);
		setAdapter(adapter);
	}
	public interface OnEntryCommittedListener {
		/** on entry committed.*/
		void onEntryCommitted(String value);
	}
}
