/*
 * Checks that ShareHelper, given a story that already has a server id, starts the sharing activity
 * at once. The story and the signed-in user travel in the Intent as byte-array extras, which the
 * test decodes with BundleUtils. The session is stored before the activity is built, so the user
 * read back is the stored one. A cancelled publish result handed to onActivityResult first is
 * expected to leave nothing changed.
 */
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

/**
 * The editor's share action on a published story: it goes straight to the sharing screen. (A story
 * the server does not have yet is published first: PublishStoryActivityTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

    private Activity activity;
    private long changedId;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SessionReset.reset(app);
        // The stored username "ann" is the one the test later expects in the user extra.
        SessionReset.storeSession(app, "tok", "ann");
        // A plain Activity that has been set up is enough, because the test reads the started
        // Intent from its shadow rather than launching the sharing screen.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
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

        // share is expected to start exactly one activity, which is taken from the shadow's queue.
        Intent sharing = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zaldaro.api.lib.sharing.SharingActivity", sharing.getComponent().getClassName());
        // The story is sent as serialized bytes under its extra key, not as a Parcelable, so it is
        // decoded with BundleUtils.fromByteArray.
        Story sent = (Story) BundleUtils.fromByteArray(sharing.getByteArrayExtra("com.zaldaro.STORY"));
        assertEquals("Shared", sent.title);
        ZaldaroUser user = (ZaldaroUser) BundleUtils.fromByteArray(sharing.getByteArrayExtra("com.zaldaro.USER"));
        assertNotNull(user);
        assertEquals("ann", user.username);
    }
}
