/*
 * Wraps an AsyncTask so that a progress dialog shows before the background work and is dismissed
 * when the result arrives; cancelling the dialog cancels the task with interruption.
 */
package org.obdarix.util.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import unnamed.ProgressDialogs;

public abstract class ProgressTask<V0, V1, V2> extends AsyncTask<V0, V1, V2> {

	private final int titleId;
	private final int messageId;
	private final Context context;
	private Dialog dialog;
	
	public ProgressTask(Context context, int titleId, int messageId) {
		this.context = context;
		this.titleId = titleId;
		this.messageId = messageId;
	}
		
	protected void onPreExecute() {
		dialog = ProgressDialogs.createProgressDialog(context, titleId, messageId, true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				cancel(true);
			}
		});
		dialog.show();	
	}
	
	/**
	 * A subclass that overrides this must call super, or the dialog stays on screen.
	 */
	protected void onPostExecute(V2 result) {
		dialog.dismiss();
	}
}
