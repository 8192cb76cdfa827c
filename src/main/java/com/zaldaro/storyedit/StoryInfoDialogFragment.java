/*
 * Shows a dialog that edits either a story's name or its description in one length-limited text
 * field, with a live count of the characters left. The caller passes the story, which field to
 * edit and a listener through newInstance. When the fragment attaches, the activity replaces that
 * listener in onAttach. The cancel and accept buttons only report to the listener, which gets this
 * fragment back and decides whether to close it. dismiss and onCancel hide the soft keyboard and
 * set a flag, and onDismiss passes to the base class only when that flag is set.
 */
package com.zaldaro.storyedit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldaro.R;
import com.zaldaro.api.lib.domain.Story;

public class StoryInfoDialogFragment extends DialogFragment {

    private static final String STORY_KEY = "story";
    private static final String INFO_TYPE_KEY = "info_type";

    private StoryInfoType infoType;
    private Story story;
    private EditText editText;
    private TextView symbolsLeftView;
    private StoryInfoListener listener;

    private String initialText;

    private int maxLength;

    private static final int MAX_NAME_LENGTH = 60;
    private static final int MAX_DESCRIPTION_LENGTH = 230;

    /**
     * Only dismiss and onCancel set this, and nothing clears it. onDismiss uses it to ignore
     * closes that did not go through those two methods.
     */
    private boolean dismissing = false;

    /**
     * The fields are assigned directly rather than through arguments. After the fragment is
     * recreated, story and infoType come back only from the bundle written in onSaveInstanceState.
     */
    public static StoryInfoDialogFragment newInstance(StoryInfoType infoType, Story story, StoryInfoListener listener) {
        StoryInfoDialogFragment dialog = new StoryInfoDialogFragment();
        dialog.infoType = infoType;
        dialog.story = story;
        dialog.listener = listener;

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // infoType is also written to the bundle, so it survives process death as well as
        // configuration changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog);
    }

    public interface StoryInfoListener {
        public void onCancelClicked(StoryInfoDialogFragment dialog);

        public void onAcceptClicked(StoryInfoDialogFragment dialog, String text, StoryInfoType type);
    }

    public enum StoryInfoType {
        StoryName,
        StoryDescription
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The story and infoType are restored from saved state. The listener comes from the
        // retained field or from onAttach.
        if (null != savedInstanceState) {
            story = (Story)savedInstanceState.getParcelable(STORY_KEY);
            infoType = (StoryInfoType) savedInstanceState.getSerializable(INFO_TYPE_KEY);
        }
        View view = inflater.inflate(R.layout.fragment_dialog_story_info, null);

        TextView title = (TextView) view.findViewById(R.id.bar_title);
        maxLength = -1;
        switch (infoType) {
            case StoryName:
                title.setText(getString(R.string.story_name));
                maxLength = MAX_NAME_LENGTH;
                initialText = story.title;
                break;
            case StoryDescription:
                title.setText(getString(R.string.story_description_edit));
                maxLength = MAX_DESCRIPTION_LENGTH;
                initialText = story.description;
                break;
        }

        symbolsLeftView = (TextView) view.findViewById(R.id.symbols_left_text_view);
        editText = (EditText) view.findViewById(R.id.story_info_edit_text);
        // The length filter also applies to the initial text appended below, so a stored title
        // longer than 60 characters is cut to 60. Because of this the counter never goes below
        // zero.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                updateSymbolsLeft();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        editText.setText("");
        // A null title or description starts the field empty. The explicit updateSymbolsLeft call
        // afterwards sets the counter whether or not a change event fired, so an empty name field
        // shows 60.
        editText.append((null != initialText) ? initialText : "");
        updateSymbolsLeft();


        ImageView cancelImageView = (ImageView) view.findViewById(R.id.cancel_button);
        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Neither button closes the dialog. Each one hands this fragment to the listener.
                listener.onCancelClicked(StoryInfoDialogFragment.this);
            }
        });

        ImageView acceptImageView = (ImageView) view.findViewById(R.id.accept_button);
        acceptImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accept also passes the current text and infoType, so one handler can serve both
                // the name and the description.
                listener.onAcceptClicked(StoryInfoDialogFragment.this, editText.getText().toString(), infoType);
            }
        });


        // Posting delays the keyboard request until the view is attached, when editText has a
        // window token for the input manager.
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

                editText.requestFocus();
            }
        });

        return view;
    }


    void updateSymbolsLeft() {
        // The count is maxLength minus the current length, so a 12-character description shows
        // 218.
        symbolsLeftView.setText("Symbols left :" + (maxLength - editText.getText().length()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This runs before onCreate and onCreateView and replaces any listener given to
        // newInstance. If the activity does not implement StoryInfoListener, the cast throws
        // ClassCastException.
        this.listener = (StoryInfoListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog's content is set, so it is called as soon as
        // the base class has created the dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreateView reads these back at its start under the same keys.
        outState.putParcelable(STORY_KEY, story);
        outState.putSerializable(INFO_TYPE_KEY, infoType);
    }

    @Override
    public void dismiss() {
        dismissing = true;
        // The keyboard is hidden before the base dismiss runs, while editText still has its window
        // token.
        hideKeyboard();
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dismissing = true;
        hideKeyboard();
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A close that comes from neither dismiss nor onCancel skips the base handling, which
        // would otherwise remove the fragment.
        if (dismissing) {
            super.onDismiss(dialog);
        }
    }

    private void hideKeyboard() {
        // Uses getActivity and editText, so it needs the fragment attached and its view already
        // created.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
