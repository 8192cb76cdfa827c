/*
 * Shows and hides a non-cancelable spinner progress dialog as a fragment registered under a tag
 * the caller chooses. showProgress adds one only when no fragment holds that tag, and hideProgress
 * removes whatever fragment holds it. The dialog text is rebuilt in onCreateDialog from resource
 * ids kept in the arguments bundle.
 */
package org.obdarix.util.gui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

public class ProgressDialogFragment extends DialogFragment {
	
	public static void showProgress(FragmentActivity activity, int title, int message, String tag) {
		FragmentManager fm = activity.getSupportFragmentManager();
		// The tag check keeps repeated calls from stacking several dialogs under one tag.
		if (fm.findFragmentByTag(tag) == null){
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(ProgressDialogFragment.newInstance(activity, title, message), tag);
			transaction.commit();
		}
	}
	
	public static void hideProgress(FragmentActivity activity, String tag){
		// The removal is committed allowing state loss, so it also goes through after the
		// activity has saved its state.
		try {
			FragmentManager fm = activity.getSupportFragmentManager();
			Fragment fragment = fm.findFragmentByTag(tag);
			if (fragment != null){
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.remove(fragment);
				transaction.commitAllowingStateLoss();
			}
		} catch (Exception e){
			Log.e("PROGRESS", "removing in background...");
		}
	}
		
	public static ProgressDialogFragment newInstance(FragmentActivity activity, int title, int message) {
		ProgressDialogFragment f = new ProgressDialogFragment();
		// Keeping the ids in the arguments rather than in fields lets the fragment rebuild the
		// dialog after the framework recreates it.
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("message", message);		
		f.setArguments(args);
		f.setCancelable(false);
		return f;
	}
	
	public ProgressDialogFragment() {
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getText(getArguments().getInt("title")).toString();
		String message = getText(getArguments().getInt("message")).toString();
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		return progressDialog;
	}
	
}
