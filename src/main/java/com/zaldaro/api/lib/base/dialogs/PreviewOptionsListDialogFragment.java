/*
 * Shows a two-row dialog for choosing a preview mode, saves the choice in the host activity's
 * private preferences under one key, and offers static helpers that read, test and clear that
 * choice without showing the dialog. When the view is built, it loads the stored option and checks
 * the matching radio button. It then wires each row so that a tap checks that row, unchecks the
 * other, saves the new choice and dismisses the dialog.
 */
package com.zaldaro.api.lib.base.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zaldaro.R;

import unnamed.AnalyticsHelper;

public class PreviewOptionsListDialogFragment extends DialogFragment {
    /**
     * Each label is spelled exactly like its constant name. loadPreference depends on this,
     * because it passes the stored label straight to valueOf.
     */
    public static enum PreviewOption {
        SlideShow("SlideShow"), Mix("Mix");
        
        private final String label;
        private PreviewOption(String label) {
            this.label = label;
        }
        
        /**
         * Compares labels rather than identities. Since the two labels differ, the result is the
         * same as comparing constants with ==. A null argument throws NullPointerException.
         */
        public boolean matches(PreviewOption option) {
            return this.label.equals(option.label);
        }
        
        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Activity.getPreferences keeps one preferences file per activity class. A choice saved from
     * one activity is therefore not seen when another activity reads it.
     */
    protected static final String preferenceKey = "PREVIEW_OPTIONS_PREFERENCE";

    private View slideShowView;
    private View mixView;
    /**
     * Set by selectOption, and read by the row click handlers when they save the choice.
     */
    private PreviewOption selectedOption;

    public static PreviewOptionsListDialogFragment newInstance() {
        PreviewOptionsListDialogFragment fragment = new PreviewOptionsListDialogFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL,
                R.style.Theme_AppCompat_Light_Dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the platform title bar. The layout supplies its own header text in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Reads the stored choice again each time the view is built. With no saved value it falls
        // back to SlideShow.
        selectedOption = loadPreference(getActivity());
        AnalyticsHelper.logError("", "selectedItemTag = " + selectedOption);
        View view = inflater.inflate(R.layout.fragment_dialog_preview_options, container, false);
        ((TextView) view.findViewById(R.id.header_text_view)).setText(this.getString(R.string.choose_preview_options));
        slideShowView = view.findViewById(R.id.local_slide_show);
        ((TextView)slideShowView.findViewById(R.id.name_text_view)).setText(this.getString(R.string.local_slide_show));
        slideShowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // selectOption must run before savePreference, because it sets selectedOption. In
                // the other order, the previous choice would be saved.
                selectOption(slideShowView, PreviewOption.SlideShow);
                deselectOption(mixView);
                savePreference(selectedOption, getActivity());
                PreviewOptionsListDialogFragment.this.dismiss();
            }
        });

        mixView = view.findViewById(R.id.mix);
        ((TextView)mixView.findViewById(R.id.name_text_view)).setText(this.getString(R.string.video_mix));
        mixView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectOption(mixView, PreviewOption.Mix);
                deselectOption(slideShowView);
                savePreference(selectedOption, getActivity());
                PreviewOptionsListDialogFragment.this.dismiss();
            }
        });
        
        // check the radio button option
        if(selectedOption.matches(PreviewOption.SlideShow)) {
            // Sets up the initial radio state from the stored choice only. Nothing is saved or
            // dismissed here.
            this.selectOption(slideShowView, PreviewOption.SlideShow);
            this.deselectOption(mixView);
            AnalyticsHelper.logError("", "SlideShow");
        } else if (selectedOption.matches(PreviewOption.Mix)) {
            this.selectOption(mixView, PreviewOption.Mix);
            this.deselectOption(slideShowView);
            AnalyticsHelper.logError("", "Mix");
        } else {
            AnalyticsHelper.logError("", "Neither");
        }
        
        ((TextView) view.findViewById(R.id.cancel_text_view)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog. The stored preference is left as it was.
                PreviewOptionsListDialogFragment.this.dismiss();
            }
        });

        return view;
    }

    /**
     * Checks the row's radio button and records the option in memory. Saving is left to the
     * caller.
     */
    void selectOption(View v, PreviewOption option) {
        ((RadioButton)v.findViewById(R.id.radio_button)).setChecked(true);
        selectedOption = option;
    }
    
    void deselectOption(View v) {
        ((RadioButton)v.findViewById(R.id.radio_button)).setChecked(false);
    }
    
    /**
     * apply commits the change to disk in the background. A null option throws
     * NullPointerException when its label is read.
     */
    public static void savePreference(PreviewOption selectedOption, Activity activity) {
        Editor edit = activity.getPreferences(Context.MODE_PRIVATE).edit();
        edit.putString(preferenceKey, selectedOption.label);
        edit.apply();
    }
    
    public static PreviewOption loadPreference(Activity activity) {
        // With no stored key, the default label "SlideShow" goes to valueOf and returns SlideShow.
        // A stored string that matches no constant name makes valueOf throw
        // IllegalArgumentException.
        return PreviewOption.valueOf(activity.getPreferences(Context.MODE_PRIVATE).getString(preferenceKey, PreviewOption.SlideShow.label));
    }
    
    /**
     * Reads preferences again on every call, so the result reflects the most recent savePreference
     * or clearPreference.
     */
    public static boolean isMixSelected(Activity activity) {
        return loadPreference(activity).matches(PreviewOption.Mix);
    }
    
    public static boolean isSlideShowSelected(Activity activity) {
        return loadPreference(activity).matches(PreviewOption.SlideShow);
    }
    /**
     * After the key is removed, loadPreference falls back to SlideShow, so isSlideShowSelected
     * then returns true.
     */
    public static void clearPreference(Activity activity) {
        Editor edit = activity.getPreferences(Context.MODE_PRIVATE).edit();
        edit.remove(preferenceKey);
        edit.apply();
    }

}
