/*
 * Drives the app's own client classes (StoryService, MediaUploader, UploadJob, AudioService,
 * ProfileService) against a StubServer that is started and seeded per test in a temporary folder.
 * setUp points ServerConfig's system property at the server before StoryService is obtained, and
 * tearDown undoes all three steps. Results come back through listeners on background threads, so
 * each test stores them in an AtomicReference and blocks in await, which also drains the main
 * looper. Where a RequestManager call builds a ScheduledTask, hold pins the manager's thread until
 * the call returns, and the test releases it with countDown right after.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MultipartBuilder;
import com.zaldaro.SessionReset;
import com.zaldaro.api.lib.bgaudio.AudioEntity;
import com.zaldaro.api.lib.domain.MediaType;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.SocialNetwork;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.UploadTicket;
import com.zaldaro.api.lib.profile.domain.Notifications;
import com.zaldaro.api.lib.profile.domain.ProfilePicture;
import com.zaldaro.api.lib.profile.domain.ProfileSettings;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.SortedMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.obdarix.util.rest.JsonCall;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The app's exchanges with its server (social sign-in, stories, uploads, media),
 * through its own client classes against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerExchangeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private Context context;
    private StoryService service;

    @Before
    public void setUp() throws Exception {
        // The server's files live under the rule's temporary folder, so each test starts from a
        // fresh seed.
        server = StubServer.start(folder.newFolder("server"));
        server.seed();
        // The property must be set before StoryService.getInstance and the other clients run,
        // because they take their URLs from ServerConfig.
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.baseUrl());
        context = RuntimeEnvironment.getApplication();
        // SessionReset clears any stored session, so the singleton StoryService does not start
        // signed in from an earlier test.
        SessionReset.reset(context);
        service = StoryService.getInstance(context);
    }

    @After
    public void tearDown() {
        // The order is service first, then server, then the property, so the service's threads
        // stop before the server they talk to goes away.
        service.shutdown();
        server.stop();
        System.clearProperty(ServerConfig.SERVER_PROPERTY);
    }

    /** Waits for a value a background task delivers, running what it posts to the main thread. */
    static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // It runs at most 1000 rounds of 10 ms each, which is the 10 s the failure message names.
        // Each round idles the main looper so that callbacks posted there can run and set the
        // value.
        for (int i = 0; i < 1000 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer in 10 s", ref.get());
        return ref.get();
    }

    /**
     * RequestManager.ScheduledTask posts a task from its constructor, before the task's own fields
     * are set: the manager's thread waits until the latch says the task is whole.
     */
    private CountDownLatch hold(RequestManager manager) {
        // The latch is single-use; each hold returns a fresh one, and a caller that never counts
        // it down leaves the manager's thread blocked for good.
        final CountDownLatch built = new CountDownLatch(1);
        manager.getHandler(context).post(new Runnable() {
            @Override
            public void run() {
                try {
                    built.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        return built;
    }

    @Test
    public void socialSignInOfAnUnlinkedIdentityAsksToLinkItFirst() throws Exception {
        // an identity no account holds: the id "" asks the user to link or register
        SocialNetwork network = new SocialNetwork();
        network.type = SocialNetwork.Type.instagram.toString();
        network.identifier = "4711";
        network.accessToken = "insta-token";
        // Both callbacks store the token, because the test only cares which token comes back, not
        // which path delivered it.
        final AtomicReference<String> id = new AtomicReference<>();
        StoryService.SocialAuthListener listener = new StoryService.SocialAuthListener() {
            @Override
            public void onSuccess(String token, String errorMessage, SocialNetwork n) {
                id.set(token);
            }

            @Override
            public void onRegisteredOrAuthorized(String token, String errorMessage, SocialNetwork n) {
                id.set(token);
            }
        };
        service.signInWithSocial(context, listener, network);
        assertEquals("", await(id));

        // linked by signing in with a password, the identity alone signs in afterwards
        id.set(null);
        service.authorizeWithSocial(context, network, listener, StubServer.SEED_USERNAME, StubServer.SEED_PASSWORD);
        String linked = await(id);
        id.set(null);
        service.signInWithSocial(context, listener, network);
        String token = await(id);
        // The test requires that both tokens are non-empty and that the later social sign-in
        // issued a different token from the linking call.
        assertTrue(linked.length() > 0 && token.length() > 0 && !token.equals(linked));
        assertEquals("4711", service.getUser().socialNetworks.get(0).identifier);
    }

    @Test
    public void publishedStoryComesBackNumberedInTheList() throws Exception {
        service.signIn(context, StubServer.SEED_USERNAME, StubServer.SEED_PASSWORD);
        Story story = new Story();
        // A negative id marks a story the server has not numbered yet; the published copy must
        // come back with positive story and slide ids.
        story.storyId = -7L;
        story.title = "Trip";
        Slide slide = new Slide();
        slide.text = "first";
        story.slides.add(slide);

        final AtomicReference<Story> published = new AtomicReference<>();
        service.publishStory(context, story, new String[0], new UploadTicket[0], new Listener() {
            @Override
            public void onStoryLoaded(Story s, SortedMap<Long, Story> stories, String reason) {
                published.set(s);
            }
        });
        Story numbered = await(published);
        assertTrue(numbered.storyId > 0 && numbered.slides.get(0).slideId > 0);

        // hold is taken before fetchStories and released right after, so the task fetchStories
        // builds is whole before the manager's thread runs it.
        CountDownLatch built = hold(service);

        final AtomicReference<SortedMap<Long, Story>> listed = new AtomicReference<>();
        service.fetchStories(context, service.getUser(), true, null, null, StoryService.MAX_LOAD_COUNT, false, new Listener() {
            @Override
            public void onStoriesLoaded(String taskId, SortedMap<Long, Story> stories, String reason) {
                listed.set(stories);
            }
        });
        built.countDown();
        // The listed map is keyed by story id, so the story is found under the number the server
        // gave at publishing.
        Story loaded = await(listed).get(numbered.storyId);
        assertEquals("Trip", loaded.title);
        assertEquals("first", loaded.slides.get(0).text);
        assertEquals(StubServer.SEED_USERNAME, loaded.user.username);
    }

    @Test
    public void uploadsAreWrittenAtStartResumedFromStoredSizeAndServedBack() throws Exception {
        final String token = service.signIn(context, StubServer.SEED_USERNAME, StubServer.SEED_PASSWORD);
        File file = folder.newFile("narration.mp3");
        byte[] data = new byte[200000];
        // The fixed seed 3 makes the 200000 bytes the same on every run, so the served range can
        // be compared byte for byte.
        new Random(3).nextBytes(data);
        System.arraycopy("ID3".getBytes("US-ASCII"), 0, data, 0, 3);
        Files.write(file.toPath(), data);

        // the profile picture's way: create and one whole upload
        final AtomicReference<UploadTicket> whole = new AtomicReference<>();
        new MediaUploader().startUpload(context, token, MediaType.Audio, null, file.getPath(), new MediaUploader.UploadListener() {
            @Override
            public void onUploadFinished(String id, UploadTicket ticket, String error) {
                assertNull(error);
                whole.set(ticket);
            }
        });
        // A single whole upload leaves the ticket's stored size equal to the full file length.
        assertEquals(200000L, (long) await(whole).storedSize);

        // a ticket that holds its first chunk: UploadJob opens it and sends only the rest
        JsonCall call = new JsonCall(context);
        // The ticket is created directly over the API with the file's full size, so the server
        // expects 200000 bytes for it.
        UploadTicket ticket = call.get(ServerConfig.getSlideLegendUrl() + "/api/upload/create?access_token=" + token
                + "&type=Audio&extension=mp3&size=" + data.length, new TypeReference<UploadTicket>() {}).result;
        // Posting the first 131072 bytes here makes the server's stored size 131072 before
        // UploadJob opens the ticket.
        postChunk(call, file, ticket, 0, 131072);
        // UploadJob reads the bytes to send from fileName, so the ticket must point at the local
        // file.
        ticket.fileName = file.getPath();
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        final AtomicReference<Integer> result = new AtomicReference<>();
        new UploadJob(context, ticket, UploadJob.DEFAULT_RESTARTS, new UploadJob.JobListener() {
            @Override
            public void onTranscoded() {
            }

            @Override
            public void onProgress(UploadTicket t, int percent) {
                progress.add(percent);
            }

            @Override
            public void onTicketFinished(UploadTicket t, int code) {
            }

            @Override
            public void onJobFinished(int code) {
                result.set(code);
            }
        }).start();
        assertEquals(0, (int) await(result));
        // 0 at the start, then from 131072 of 200000 (65%) on
        for (int percent : progress)
            assertTrue(progress.toString(), percent == 0 || percent >= 65);

        // served under the hashed name the app asks for, a range as 206 with its length
        HttpURLConnection media = (HttpURLConnection) new URL(ServerConfig.getVideoUrl() + "/"
                + SlideUtils.toHashedPath(ticket.ticketId + ".mp3")).openConnection();
        // An open-ended range from offset 1000 asks for the rest of the file, so the expected
        // length is 200000 − 1000 = 199000.
        media.setRequestProperty("Range", "bytes=1000-");
        assertEquals(206, media.getResponseCode());
        assertEquals(data.length - 1000, media.getContentLengthLong());
        try (InputStream in = media.getInputStream()) {
            assertTrue(Arrays.equals(Arrays.copyOfRange(data, 1000, data.length), in.readAllBytes()));
        }
    }

    @Test
    public void audioCollectionAndSettingsComeFromTheServersState() throws Exception {
        final AtomicReference<List<AudioEntity>> tracks = new AtomicReference<>();
        AudioService audio = new AudioService();
        audio.loadCollection(context, true, new AudioService.CollectionCallback() {
            @Override
            public void onLoaded(String taskId, List<AudioEntity> result, String errorMsg) {
                assertNull(errorMsg);
                tracks.set(result);
            }
        });
        // The first track of the collection is the server's seeded entry, with its id and duration
        // as seeded.
        AudioEntity seed = await(tracks).get(0);
        assertEquals("00bg/seed-tone.wav", seed.id);
        assertEquals(3, seed.duration);
        audio.shutdown();

        service.signIn(context, StubServer.SEED_USERNAME, StubServer.SEED_PASSWORD);
        ProfileService profile = new ProfileService();
        final AtomicReference<ProfileSettings> settings = new AtomicReference<>();
        ProfileService.ProfileListener listener = new ProfileService.ProfileListener() {
            @Override
            public void onSettingsLoaded(String taskId, ProfileSettings loaded, String error) {
                settings.set(loaded);
            }

            @Override
            public void onSettingsUpdated(String taskId, ProfileSettings updated, String error) {
                settings.set(updated);
            }

            @Override
            public void onPictureResult(String taskId, ProfilePicture picture, String error) {
            }
        };
        ProfileSettings change = new ProfileSettings();
        change.notifications = new Notifications();
        change.notifications.sendToEmail = false;
        // Each ProfileService call that builds a task gets its own hold, released just after the
        // call, so the two requests run one after the other.
        CountDownLatch built = hold(profile);
        profile.updateSettings(context, change, listener);
        built.countDown();
        await(settings);
        // Clearing the reference makes the second await wait for the reload instead of returning
        // the update's answer.
        settings.set(null);
        built = hold(profile);
        profile.submitTask(context, listener);
        built.countDown();
        // The reloaded settings still carry sendToEmail false, which shows the update was stored
        // on the server and not only echoed back.
        assertFalse(await(settings).notifications.sendToEmail);
        assertFalse(settings.get().privacy.permissionToFollowRequired);
        profile.shutdown();
    }

    /** One chunk as UploadJob sends it. */
    private void postChunk(JsonCall call, File file, UploadTicket ticket, long start, long length) throws Exception {
        // The query carries start, length, media type and total size. The multipart part is named
        // after the ticket id, and its body is a ProgressRequestBody over bytes start to start +
        // length of the file, with a no-op progress listener.
        Object answer = call.post(ServerConfig.getSlideLegendUrl() + "/upload?start=" + start + "&length=" + length
                + "&transcoded=1&type=" + ticket.mediaType + "&total=" + ticket.totalSize, null,
                new MultipartBuilder().type(MultipartBuilder.FORM).addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"" + ticket.ticketId + "\"; filename=\"" + ticket.ticketId + "\""),
                        new ProgressRequestBody(file, start, length, "application/octet-stream", new ProgressRequestBody.ProgressListener() {
                            @Override
                            public void onProgress(long progress) {
                            }
                        })).build(),
                new Headers.Builder().add("X-Zaldaro-Version", "2").build()).result;
        // The answer arrives as raw bytes, and the server acknowledges the chunk with status 0.
        assertEquals("{\"status\":0}", new String((byte[]) answer, "UTF-8"));
    }
}
