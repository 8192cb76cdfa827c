/*
 * Dialog offering a choice between photo and video. Each button calls the matching Listener method
 * and then dismisses. The listener passed to newInstance is replaced by the host activity in
 * onAttach, so the host must implement Listener. The dismissed flag decides whether onDismiss
 * passes the event on to the base class. dismiss() and onCancel set that flag.
 */
package com.zaldaro.camerapicker.picker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zaldaro.R;

import unnamed.AnalyticsHelper;

public class PhotoVideoDialogFragment extends DialogFragment {
    private Listener listener;
    private boolean dismissed = false;

    public static PhotoVideoDialogFragment newInstance(Listener listener) {
        PhotoVideoDialogFragment frag = new PhotoVideoDialogFragment();
        // Only holds until onAttach. A fragment the framework recreates gets its listener from the
        // activity alone.
        frag.listener = listener;
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Listener.
        this.listener = (Listener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_camera, null);
        rootView.findViewById(R.id.photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before dismiss, so it acts while the dialog is still
                // attached.
                listener.onPhotoRequested();
                dismiss();
            }
        });
        rootView.findViewById(R.id.video_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onVideoRequested();
                dismiss();
            }
        });
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature must be requested before any content is set on the window.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void dismiss() {
        try {
            // Set before super.dismiss so that the onDismiss it triggers is passed on.
            this.dismissed = true;
            super.dismiss();
            // Also removes the fragment in its own transaction. An IllegalStateException, such as
            // a commit after state is saved, is caught and printed.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
            AnalyticsHelper.logError(getClass().getSimpleName(), "Dialog dismissed!");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only passed on once dismiss() or a cancel has set the flag.
        if (dismissed) {
            super.onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel counts as a dismissal, so the following onDismiss is passed on.
        dismissed = true;
        super.onCancel(dialog);
    }

    public interface Listener {
        public void onVideoRequested();

        public void onPhotoRequested();
    }

}
