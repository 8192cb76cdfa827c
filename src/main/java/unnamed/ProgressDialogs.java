/*
 * Builds indeterminate progress dialogs from title and message resource ids without showing them;
 * callers call show() themselves, and the shorter overload makes the dialog non-cancelable.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogs {
	
	public static ProgressDialog createProgressDialog(Context context, int title, int msg, boolean cancelable) {
		ProgressDialog prog = new ProgressDialog(context);
		prog.setTitle(title);
		// Loading the message with getText keeps any styling in the string resource.
		prog.setMessage(context.getResources().getText(msg));
		prog.setIndeterminate(true);
		prog.setCancelable(cancelable);
		return prog;
	}
	
	public static ProgressDialog createProgressDialog(Context context, int title, int msg) {
		return createProgressDialog(context, title, msg, false);
	}

}
