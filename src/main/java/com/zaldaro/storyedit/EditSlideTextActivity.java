/*
 * Edits the text of one slide: onCreate reads a story id and a slide index from the intent, gets
 * the story from StoryService2.getCachedStory and takes that slide. The field is limited to
 * MAX_LENGTH characters, and a counter shows how many remain after each change. Accept writes the
 * field's text straight into the Slide object and returns RESULT_OK with no data. Cancel returns
 * RESULT_CANCELED and leaves the slide as it was.
 */
package com.zaldaro.storyedit;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldaro.R;
import com.zaldaro.api.lib.base.BaseActivity;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.Story;

import unnamed.StoryService2;

public class EditSlideTextActivity extends BaseActivity {

    public final static String EXTRA_STORY_ID = "STORY_ID";
    public final static String EXTRA_SLIDE_INDEX = "SLIDE_INDEX";

    Slide slide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_slide_text);

        // A missing story id defaults to -1. If getCachedStory returns null, slide stays null and
        // the screen closes with RESULT_CANCELED before any view is set up.
        Long position = getIntent().getLongExtra(EXTRA_STORY_ID, -1);
        int index = getIntent().getIntExtra(EXTRA_SLIDE_INDEX, -1);
        Story story = StoryService2.getCachedStory(position);
        if (story != null) {
            slide = story.slides.get(index);
        }
        if (slide == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ((TextView) findViewById(R.id.bar_title)).setText("Slide Text");
        symbolsLeftView = (TextView) findViewById(R.id.symbols_left_text_view);
        textField = (EditText) findViewById(R.id.slide_text_edit_text);
        int max = MAX_LENGTH;
        // The length filter also applies to the text loaded below, so a longer stored text shows
        // only its first 200 characters.
        textField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
        textField.addTextChangedListener(new TextWatcher() {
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
        textField.setText("");
        textField.append(slide.text != null ? slide.text : "");
        updateSymbolsLeft();
        // cancel button
        ((ImageView)findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // accept button
        ((ImageView)findViewById(R.id.accept_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit goes into the Slide held by the story from getCachedStory, and
                // RESULT_OK carries no data.
                slide.text = textField.getText().toString();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private final static int MAX_LENGTH = 200;

    private TextView symbolsLeftView;
    private EditText textField;

    /**
     * Shows MAX_LENGTH minus the current length, so 35 characters give "Symbols left :165". The
     * length filter keeps the count at 0 or more.
     */
    void updateSymbolsLeft() {
        symbolsLeftView.setText("Symbols left :" + (MAX_LENGTH - textField.getText().length()));
    }
}
