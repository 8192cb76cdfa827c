/*
 * Publishes a story through StoryService, then deletes it through StoryDeleter and checks the
 * result on the server through its API. A DrawerFixture is created before StoryService is obtained
 * and is stopped after each test. The listener's onConfirmed sets the shared confirmed flag, and
 * each test polls for that flag or for a toast while it advances the main looper. The get helper
 * reads the meta code from the server's JSON answer for a story path, so server state is checked
 * apart from the app's own caches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import com.zaldaro.DrawerFixture;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.UploadTicket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.SortedMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Deleting a published story from the editor's menu, signed in against the stand-in server, and
 * a removal the server refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryDeleterServerTest {

    private DrawerFixture fixture;
    private StoryService service;
    private Application app;
    private Activity activity;
    private boolean confirmed;

    /**
     * The listener's only effect is to set confirmed; the tests use that flag to tell whether
     * StoryDeleter reported the removal as done.
     */
    private final StoryDeleter.Listener listener = new StoryDeleter.Listener() {
        @Override
        public void onConfirmed() {
            confirmed = true;
        }
    };

    @Before
    public void setUp() throws Exception {
        fixture = new DrawerFixture();
        app = RuntimeEnvironment.getApplication();
        service = StoryService.getInstance(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void deletingAPublishedStoryAsksThenRemovesItOnTheServer() throws Exception {
        Story story = publish("Lake trip");
        // The story exists on the server before deletion, and this is the baseline the later 404
        // is compared against.
        assertEquals(200, get("stories/native/" + story.storyId));

        new StoryDeleter().deleteStory(activity, story, listener);
        // deleteStory only opens a confirmation dialog, so nothing may be confirmed until its
        // positive button is clicked.
        assertFalse("nothing is removed before the confirmation", confirmed);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForConfirmation();

        // The story is expected gone from all three places: the service's list, the StoryService2
        // cache and the server.
        assertNull(service.findStory(story.storyId));
        assertNull(StoryService2.getCachedStory(story.storyId));
        assertEquals(404, get("stories/native/" + story.storyId));
    }

    @Test
    public void aRemovalTheServerRefusesIsShownAndNotConfirmed() throws Exception {
        Story story = publish("Kept");
        Story unknown = new Story();
        // Adding 1000 to a freshly published id gives an id the server does not hold, so the
        // removal is refused.
        unknown.storyId = story.storyId + 1000;

        new StoryDeleter().discardEmptyStory(activity, unknown, listener);
        // The loop polls for up to 100 rounds, each advancing the main looper by 50 ms and
        // sleeping 20 ms, until the refusal shows as a toast.
        for (int i = 0; i < 100 && null == ShadowToast.getLatestToast(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }

        assertFalse(confirmed);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("No story"));
        // The refused removal must not touch the real story, either locally or on the server.
        assertNotNull(service.findStory(story.storyId));
        assertEquals(200, get("stories/native/" + story.storyId));
    }

    /**
     * The story is first added offline under the title and then published. The caller gets the
     * published copy, whose id the server has assigned.
     */
    private Story publish(String title) throws Exception {
        Story offline = new Story();
        service.addOfflineStory(app, offline, title);
        final Story[] published = new Story[1];
        final CountDownLatch done = new CountDownLatch(1);
        service.publishStory(app, offline, new String[0], new UploadTicket[0], new Listener() {
            @Override
            public void onStoryLoaded(Story story, SortedMap<Long, Story> stories, String reason) {
                published[0] = story;
                done.countDown();
            }
        });
        // The latch is waited on for 10 s without running the main looper, so the listener's
        // countDown must come from a thread other than the test's.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotNull(published[0]);
        assertTrue(published[0].storyId > 0);
        return published[0];
    }

    private void waitForConfirmation() throws InterruptedException {
        // Confirmation can arrive only after the server answers, so the loop polls for up to 200
        // rounds of 50 ms looper time plus a 20 ms sleep.
        for (int i = 0; i < 200 && !confirmed; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(confirmed);
    }

    /** The server's meta code for an API GET with the signed-in token. */
    private int get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerConfig.getApiUrl() + "/" + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + service.getAccessToken());
        // HttpURLConnection throws on getInputStream for error statuses, so for codes of 400 and
        // up the body is read from the error stream instead.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            String body = scanner.hasNext() ? scanner.next() : "";
            // The code is matched as a quoted digit string, for example "code":"404" gives 404. A
            // body with no such field returns -1.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"code\"\\s*:\\s*\"(\\d+)").matcher(body);
            return m.find() ? Integer.parseInt(m.group(1)) : -1;
        }
    }
}
