/*
 * Base for retained, non-cancelable alert dialogs whose layout, title and positive button come
 * from subclass hooks. onCreateDialog builds the dialog, and once it is shown it wires the
 * positive button to an optional validator, so the dialog closes only when validation passes. The
 * cancel button and the back key both go through cancelDialog. showMessage can put a separate
 * progress dialog on top, and that dialog is dismissed when the view is destroyed.
 */
package org.obdarix.util.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import unnamed.AlertValidation;
import unnamed.ProgressDialogs;

public abstract class AlertDialogFragment extends DialogFragment {
	protected final Handler handler=new Handler();
	final AlertValidation.Validator validator;
	protected Dialog dialog;
	public AlertDialogFragment() {
		setRetainInstance(true);
		setCancelable(false);
		validator = createValidator(getActivity());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final View v=getActivity().getLayoutInflater().inflate(getLayoutResId(), null);
		builder.setView(v);
		final int positiveButtonResId = getPositiveButtonResId();
		// The null listener is only a placeholder; the real one is set in onShow, once the button
		// exists.
		if(positiveButtonResId!=0)
			builder.setPositiveButton(positiveButtonResId, null);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancelDialog();
			}
		});
		final AlertDialog alertDialog=builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				if(positiveButtonResId!=0)
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							if(null==validator||validator.validate(alertDialog)){
								alertDialog.dismiss();
							}
						}
					});
			}
		});
		alertDialog.setTitle(getTitleResId());
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				switch (keyCode) {
					// Back is consumed and sent to cancelDialog, so it acts like the cancel button
					// even though the fragment is set as not cancelable.
					case KeyEvent.KEYCODE_BACK:
						cancelDialog();
						ret = true;
						break;
				}
				return ret;
			}
		});
		onDialogCreated(v,alertDialog);
		return alertDialog;
	}

	public Button getPositiveButton() {
		final Dialog d = getDialog();
		// Returns null when there is no dialog yet or it is not an AlertDialog, and also when no
		// positive button was added because getPositiveButtonResId returned 0.
		return (d!=null && d instanceof AlertDialog)? getButton((AlertDialog) d): null;
	}

	protected Button getButton(AlertDialog dialog) {
		return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
	}

	protected void cancelDialog(){
		getDialog().cancel();
	}

	protected void showMessage(int title,int message){
		// Any earlier progress dialog is dismissed first, so the field tracks only one at a time.
		dismissDialog();
		dialog = ProgressDialogs.createProgressDialog(getActivity(), title, message, false);
		dialog.show();
	}

	protected void dismissDialog(){
		if(dialog!=null){
			dialog.dismiss();
			dialog = null;
		}
	}

	public void onDestroyView() {
		dismissDialog();
		super.onDestroyView();
	}

	//abstract functions
	/** a new validator instance. */
	protected abstract AlertValidation.Validator createValidator(Context context);
	/** get the title key. */
	protected abstract int getTitleResId();
	/** get the view layout. */
	protected abstract int getLayoutResId();
	/** called once the dialog has been created. */
	protected abstract void onDialogCreated(View view,AlertDialog dialog);
	/** text of the positive button, 0 for none. */
	protected abstract int getPositiveButtonResId();
}
