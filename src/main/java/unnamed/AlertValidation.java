package unnamed;

import android.content.DialogInterface;

/**
 * Holds the check an AlertDialogFragment runs on its positive button.
 */
public interface AlertValidation {

	interface Validator {
		/** True lets the dialog close. */
		boolean validate(DialogInterface dialog);
	}
}
