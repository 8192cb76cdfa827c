/*
 * Caches a story of text slides and opens the text editor for one slide by index and story id. It
 * then checks what accept and cancel do to that cached slide and to the activity result. The
 * 200-character cap is checked both through the field and through the remaining-count label.
 */
package com.zaldaro.storyedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldaro.R;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.Story;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.StoryService2;

/** The slide text screen the slide menu opens: it edits the cached slide's text, 200 at most. */
@RunWith(RobolectricTestRunner.class)
public class EditSlideTextActivityTest {

    private EditSlideTextActivity open(Story story, Slide slide) {
        // As StoryEditActivity.onEditTextClicked starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditSlideTextActivity.class);
        // The slide's index, not its list position, picks the slide; the helper below keeps the
        // two equal.
        intent.putExtra("SLIDE_INDEX", slide.index.intValue());
        intent.putExtra("STORY_ID", story.storyId);
        return Robolectric.buildActivity(EditSlideTextActivity.class, intent).setup().get();
    }

    /**
     * Builds a story whose slides are indexed 0, 1, … in order and puts it in the cache the screen
     * reads by story id.
     */
    private static Story story(long id, String... texts) {
        Story story = new Story();
        story.storyId = id;
        for (String text : texts) {
            Slide slide = new Slide();
            slide.index = (long) story.slides.size();
            slide.text = text;
            story.slides.add(slide);
        }
        StoryService2.saveStory(story);
        return story;
    }

    @Test
    public void acceptWritesTheTextIntoTheCachedSlide() {
        // Each test uses its own id, so the two cached stories stay apart.
        Story story = story(-41L, "first", "second");
        EditSlideTextActivity activity = open(story, story.slides.get(1));
        EditText field = (EditText) activity.findViewById(R.id.slide_text_edit_text);
        assertEquals("second", field.getText().toString());

        field.setText("By the lake");
        activity.findViewById(R.id.accept_button).performClick();

        // Asserting on the test's own Story shows the edit lands in the instance given to
        // saveStory, and only in slide 1.
        assertEquals("By the lake", story.slides.get(1).text);
        assertEquals("first", story.slides.get(0).text);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void textIsCutAt200AndCancelKeepsTheSlide() {
        Story story = story(-42L, "old");
        EditSlideTextActivity activity = open(story, story.slides.get(0));
        EditText field = (EditText) activity.findViewById(R.id.slide_text_edit_text);
        // A new char array is all '\0', so the replace yields 250 'x' characters, 50 past the cap.
        field.setText(new String(new char[250]).replace('\0', 'x'));
        assertEquals(200, field.getText().length());
        // 200 typed of 200 allowed leaves 0.
        assertEquals("Symbols left :0", ((TextView) activity.findViewById(R.id.symbols_left_text_view)).getText().toString());

        activity.findViewById(R.id.cancel_button).performClick();
        assertEquals("old", story.slides.get(0).text);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
