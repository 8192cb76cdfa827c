package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.zaldaro.R;

/**
 * Helper class for showing input dialogs.
 *
 */
public class InputDialogs {
	
	/**
	 * Lets listeners created before the dialog exists reach it once show has returned.
	 */
	public static class DialogHolder {
		public AlertDialog dialog;
		protected DialogHolder() { }
	}
	
	/**
	 * Show an input dialog with one line of input.
	 * @param context The context.
	 * @param title The title resource.
	 * @param message The message resource.
	 * @param callback The callback.
	 */
	public static void showInputDialog(Context context, int title, int message, InputCallback callback) {
		showConfigurableInputDialog(context, title, message, new InputOptions(), callback);
	}
	
	/**
	 * Show an input dialog with some options.
	 * The following fields can be modified:
	 * text, gravity, inputType, textSize, and hint.
	 * @param context The context.
	 * @param title The title resource.
	 * @param message The message resource.
	 * @param options Options to use.
	 * @param callback The callback.
	 */
	public static void showConfigurableInputDialog(Context context,
			int title, int message, InputOptions options, final InputCallback callback) {
		
		final EditText editText = new EditText(context);
		// Option fields left null keep the EditText defaults.
		if (options.text != null) {
			editText.setText(options.text);
		}
		if (options.inputType != null) {
			editText.setInputType(options.inputType);
		}
		if (options.gravity != null) {
			editText.setGravity(options.gravity);
		}
		if (options.textSize != null) {
			// The size is in pixels, not scaled units.
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, options.textSize);
		}
		if (options.hint != null) {
			editText.setHint(options.hint);
		}
		
		AlertDialog diag = new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setView(editText)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Editable editable = editText.getText();
					if (callback != null) {
						callback.onInput(editable.toString());
					}
				}})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (callback != null) {
						callback.onCancel();
					}
				}})
			.show();
		
		if (callback != null) {
			// The buttons exist only after show, so this step follows it. OK stays disabled until
			// an edit passes isValid, even when the preset text would pass. Without a callback, OK
			// is always enabled.
			diag.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					diag.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
							callback.isValid(s.toString()));
				}
			});
		}
		
		// Opens the keyboard together with the dialog.
		diag.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Options for configurable input dialogs.
	 *
	 */
	public static class InputOptions {
		public Integer gravity = null;
		public Integer inputType = null;
		public String text = null;
		public Float textSize = null;
		public String hint = null;
	}
	
	/**
	 * Show an input dialog that imposes a limit on the text.
	 * This calls updateLimitedTitle() whenever the text is changed.
	 * @param context The context.
	 * @param titleRes The title of the dialog, with a %d in it
	 * where the remaining amount of characters should go.
	 * @param hintRes The hint text.
	 * @param max The maximum number of characters.
	 * @param initial The initial text to set. Can be null for no initial text.
	 * @param callback The callback.
	 */
	public static void showLimitedInputDialog(final Context context,
			final int titleRes, final int hintRes, final int max, String initial, final InputCallback callback) {
		
		final DialogHolder holder = new DialogHolder();
		
		final View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.edit_limited, null);
		final EditText input = (EditText) view.findViewById(R.id.text);
		
		// Preset text is cut to max so the dialog never starts over the limit. Null becomes empty
		// so the length below is 0.
		if (initial != null) {
			if (initial.length() > max) {
				initial = initial.substring(0, max);
			}
			// Set before the watcher is added, so it does not fire while holder.dialog is still
			// null.
			input.setText(initial);
		} else {
			initial = "";
		}
		input.setHint(hintRes);
		
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String st = s.toString();
				int sz = st.length();
				// The title is computed from the untrimmed text with the count clamped at 0.
				// Deleting the excess fires this again with the trimmed text. With max 10 and 13
				// characters pasted, characters 10 to 12 are removed and the title shows 0.
				updateLimitedTitle(context, titleRes, max, st, holder);
				if (max < sz) {
					s.delete(max, sz);
				}
			}
		});
		
		// Formats the title with the remaining count. updateLimitedTitle replaces it once the
		// dialog exists.
		holder.dialog = new AlertDialog.Builder(context)
			.setTitle(context.getString(titleRes, Math.max(0, max - initial.length())))
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Editable editable = input.getText();
					if (callback != null) {
						callback.onInput(editable.toString());
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (callback != null) {
						callback.onCancel();
					}
				}
			})
			.show();
		updateLimitedTitle(context, titleRes, max, initial, holder);
	}
	
	/**
	 * Update the title of a dialog that shows the remaining
	 * number of characters from a limited input dialog.
	 * @param context The context.
	 * @param titleRes The title resource.
	 * @param max The character limit.
	 * @param text The edit text input.
	 * @param holder The dialog holder.
	 */
	private static void updateLimitedTitle(Context context, int titleRes, int max, String text, DialogHolder holder) {
		// Fetched without arguments to test whether the resource has a %d slot. Without one, the
		// count is appended, so "Name" with max 20 and 5 characters entered becomes "Name - 15".
		String title = context.getString(titleRes);
		int remain = Math.max(0,max - text.length());
		if (title.contains("%d")) {
			holder.dialog.setTitle(context.getString(titleRes, remain));
		} else {
			holder.dialog.setTitle(title + " - " + remain);
		}
	}

}
