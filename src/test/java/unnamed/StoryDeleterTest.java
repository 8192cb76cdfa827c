package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.zaldaro.SessionReset;
import com.zaldaro.api.lib.domain.Story;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Discarding the empty new story the editor created, on Back/Up: the server never had it, so it
 * goes from the local caches at once. (Deleting a published one: StoryDeleterServerTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class StoryDeleterTest {

    private boolean confirmed;

    @Test
    public void discardingAnEmptyNewStoryRemovesItWithoutTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SessionReset.reset(app);
        SessionReset.storeSession(app, "tok", "ann");
        StoryService service = StoryService.getInstance(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Story story = new Story();
        service.addOfflineStory(app, story, "");
        long id = story.storyId;
        assertTrue(service.isModified(story));

        new StoryDeleter().discardEmptyStory(activity, story, new StoryDeleter.Listener() {
            @Override
            public void onConfirmed() {
                confirmed = true;
            }
        });

        assertTrue(confirmed);
        assertNull(StoryService2.getCachedStory(id));
        assertNull(service.findStory(id));
        assertFalse(service.isModified(story));
    }
}
