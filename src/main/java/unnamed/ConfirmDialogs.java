/*
 * Builds and shows the dialog at once; both buttons close it, and the callback only adds the
 * follow-up action.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Helper class for showing yes/no dialogs. The positive button calls InputCallback.onShow, the
 * negative one onCancel.
 */
public class ConfirmDialogs {

	public static void showConfirm(Context context, int title, int message, final InputCallback callback) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A null callback leaves both buttons just closing the dialog.
					if (callback != null) {
						callback.onShow();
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
	}
}
