package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zaldaro.SessionReset;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.ZaldaroUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The editor's share action: a story the server does not have yet is published first, and its
 * new id continues the share; a published story goes straight to the sharing screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

    private Activity activity;
    private StoryService service;
    private long changedId;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SessionReset.reset(app);
        SessionReset.storeSession(app, "tok", "ann");
        service = StoryService.getInstance(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void aNewStoryIsPublishedFirstAndItsNewIdContinuesTheShare() {
        Story story = new Story();
        service.addOfflineStory(activity, story, "Trip");
        ShareHelper helper = new ShareHelper();
        helper.setListener(new ShareHelper.Listener() {
            @Override
            public void onStoryIdChanged(long id) {
                changedId = id;
            }
        });

        helper.share(activity, story);
        ShadowActivity.IntentForResult publish = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.zaldaro.storyedit.PublishStoryActivity", publish.intent.getComponent().getClassName());
        assertEquals((long) story.storyId, publish.intent.getLongExtra("com.zaldaro.STORY_ID", 0));

        // PublishStoryActivity answers with the server's id, as its finish does.
        helper.onActivityResult(publish.requestCode, Activity.RESULT_OK, new Intent().putExtra("com.zaldaro.STORY_ID", 77L));
        assertEquals(77L, changedId);
    }

    @Test
    public void aPublishedStoryOpensTheSharingScreenWithStoryAndUser() throws Exception {
        Story story = new Story();
        story.storyId = 12L;
        story.title = "Shared";
        ShareHelper helper = new ShareHelper();
        // A cancelled publish changes nothing.
        helper.onActivityResult(ShareHelper.REQUEST_PUBLISH, Activity.RESULT_CANCELED, null);
        assertEquals(0L, changedId);

        helper.share(activity, story);

        Intent sharing = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zaldaro.api.lib.sharing.SharingActivity", sharing.getComponent().getClassName());
        Story sent = (Story) BundleUtils.fromByteArray(sharing.getByteArrayExtra("com.zaldaro.STORY"));
        assertEquals("Shared", sent.title);
        ZaldaroUser user = (ZaldaroUser) BundleUtils.fromByteArray(sharing.getByteArrayExtra("com.zaldaro.USER"));
        assertNotNull(user);
        assertEquals("ann", user.username);
    }
}
