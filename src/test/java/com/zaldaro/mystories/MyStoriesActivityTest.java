/*
 * Runs the signed-in stories screen against the server DrawerFixture starts, with a large
 * thumbnail for the slide image written into its media folder first. Tests create stories through
 * publish, which posts JSON straight to the API with the signed-in token; start then builds the
 * activity, and sync waits until the service has finished its queued work. From there they drive
 * the list, the details dialog opened by openDetails, playback as a slideshow or as a mix video,
 * the unfold screen and removal, polling with DrawerFixture.await for anything that finishes off
 * the main thread. send returns error bodies as well as success bodies, so tests can read the
 * server's answers to direct requests.
 */
package com.zaldaro.mystories;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldaro.DrawerFixture;
import com.zaldaro.R;
import com.zaldaro.api.lib.base.dialogs.PreviewOptionsListDialogFragment;
import com.zaldaro.api.lib.domain.MediaType;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.UploadTicket;
import com.zaldaro.api.lib.slideshow.SlideShowFragment;
import com.zaldaro.api.lib.slideview.SlideViewImage;
import com.zaldaro.mediagalery.activity.MediaGalleryActivity;
import com.zaldaro.unfold.UnfoldActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.SortedMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;

import unnamed.CacheStore;
import unnamed.FileLoader;
import unnamed.Listener;
import unnamed.MediaUploader;
import unnamed.ServerConfig;
import unnamed.SlideUtils;
import unnamed.StoryService;

import stubhost.MediaStoreProvider;

/**
 * The signed-in home screen against the stand-in server: the list (refresh, load more, empty,
 * network error), a story's details, playing it (slideshow and video mix), unfolding and deleting it.
 */
@RunWith(RobolectricTestRunner.class)
public class MyStoriesActivityTest {

    /**
     * Slide files are named by these ids, which the slide JSON below embeds.
     */
    static final String IMAGE = "0123456789abcdef0123456789abcdef.jpg";
    static final String VIDEO = "fedcba9876543210fedcba9876543210.mp4";
    /**
     * The image slide carries the text Lake; tests splice these strings into publish's slides
     * array, and one test adds an audio entry to this one by replacing its closing braces.
     */
    static final String IMAGE_SLIDE = "{\"text\":\"Lake\",\"image\":{\"id\":\"" + IMAGE + "\",\"type\":\"Image\",\"stored_size\":1,\"total_size\":1}}";
    static final String VIDEO_SLIDE = "{\"video\":{\"id\":\"" + VIDEO + "\",\"type\":\"Video\",\"stored_size\":1,\"total_size\":1}}";

    /**
     * Created fresh in setUp and stopped in tearDown; dataDir and context come from it.
     */
    private DrawerFixture fixture;
    private MyStoriesActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Created before anything else, so its server, data folder and context exist for the file
        // write below and for every test.
        fixture = new DrawerFixture();
        // the slide image's large thumbnail, as the media host keeps it
        DrawerFixture.writePhoto(new File(fixture.dataDir, "media/" + SlideUtils.toHashedPath(IMAGE + ".large.jpg")));
    }

    @After
    public void tearDown() {
        // Stops what setUp started, including the server.
        fixture.stop();
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(MyStoriesActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.list_view);
        // The list's first load finishes off the main thread, so start waits through sync before
        // any test reads the list.
        sync();
    }

    @Test
    public void listsStoriesNewestFirstThenLoadsMoreAndRefreshes() throws Exception {
        // Twenty stories, more than the first page shows, so load more has older stories left to
        // fetch.
        for (int i = 1; i <= 20; i++)
            publish("Story " + i, "");
        // An unpublished draft, added locally and not on the server.
        StoryService.getInstance(fixture.context).addOfflineStory(fixture.context, new Story(), "Draft");
        start();

        // 19 rows: the draft, then 18 published stories from Story 20 down to Story 3.
        assertEquals(19, list.getCount());
        assertEquals("the unpublished story first", "Draft", title(0));
        assertEquals("Story 20", title(1));
        assertEquals("Story 3", title(18));

        activity.findViewById(R.id.load_more_button).performClick();
        // Load more adds the two oldest, Story 2 and Story 1, for 21 rows: 20 published plus the
        // draft.
        DrawerFixture.await("the older page", () -> list.getCount() == 21);
        assertEquals("Story 1", title(20));

        publish("Story 21", "");
        activity.findViewById(R.id.refresh_button).performClick();
        DrawerFixture.await("the refreshed list", () -> "Story 21".equals(title(0)));
        // After the refresh the row count equals MAX_LOAD_COUNT rather than growing by one.
        assertEquals(StoryService.MAX_LOAD_COUNT, list.getCount());
    }

    @Test
    public void anEmptyListAndANetworkErrorShowTheEmptyText() throws Exception {
        start();
        // With nothing published, the list is empty and no toast appears, so an empty answer is
        // not shown as an error.
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertNull(ShadowToast.getLatestToast());

        // With the server stopped, the refresh fails; a toast reports it and the empty text stays.
        fixture.server.stop();
        activity.findViewById(R.id.refresh_button).performClick();
        DrawerFixture.await("the error", () -> ShadowToast.getLatestToast() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void aTappedStoryShowsItsDetailsAndHandsOnItsActions() throws Exception {
        // publish returns the server's id, which the unfold and edit intents are later expected to
        // carry.
        long id = publish("Lake trip", IMAGE_SLIDE);
        start();
        StoryDetailsDialogFragment details = openDetails(0);
        View view = details.getView();
        assertEquals("Lake trip", text(view, R.id.story_name));
        assertEquals("A day out", text(view, R.id.description_text_view));
        // A date is shown rather than the fallback text, so the story's date was read.
        assertFalse(text(view, R.id.date_text_view).equals("unknown date"));
        final View picture = view.findViewById(R.id.thumbnail_progress).findViewById(R.id.picture);
        // Polled because the thumbnail loads in the background; the test takes CENTER_CROP as the
        // sign that the picture is in.
        DrawerFixture.await("the thumbnail", () -> ((android.widget.ImageView) picture).getScaleType() == android.widget.ImageView.ScaleType.CENTER_CROP);

        view.findViewById(R.id.unfold_button).performClick();
        // getNextStartedActivity removes the intent it returns, so each later button check sees
        // only its own intent.
        Intent unfold = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnfoldActivity.class.getName(), unfold.getComponent().getClassName());
        assertEquals(id, unfold.getLongExtra(UnfoldActivity.EXTRA_STORY_ID, -1));

        view.findViewById(R.id.share_button).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Sharing is started by a class name given as a string, and receives the story and the
        // user as byte arrays.
        assertEquals("com.zaldaro.api.lib.sharing.SharingActivity", share.getComponent().getClassName());
        assertNotNull(share.getByteArrayExtra("com.zaldaro.STORY"));
        assertNotNull(share.getByteArrayExtra("com.zaldaro.USER"));

        view.findViewById(R.id.edit_button).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.zaldaro.storyedit.StoryEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getLongExtra(MyStoriesActivity.STORY_ID_EXTRA, -1));

        activity.findViewById(R.id.new_story_button).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.zaldaro.storyedit.StoryEditActivity.class.getName(), create.getComponent().getClassName());
        // A new story gets no story id extra, which is what tells creating apart from editing.
        assertFalse(create.hasExtra(MyStoriesActivity.STORY_ID_EXTRA));
    }

    @Test
    public void theDetailsFragmentFitsBetweenTheHostsHeaderAndFooter() throws Exception {
        publish("Lake trip", IMAGE_SLIDE);
        start();
        Story story = (Story) list.getAdapter().getItem(0);
        // The fragment is added straight into the host's fullscreen container and committed at
        // once, so its view can be read right away.
        StoryDetailsFragment fragment = StoryDetailsFragment.newInstance(story, null);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.slideshow_fullscreen, fragment).commitNow();

        assertEquals("Lake trip", text(fragment.getView(), R.id.story_name));
        assertFalse(text(fragment.getView(), R.id.date_text_view).equals("unknown date"));
        View frame = fragment.getView().findViewById(R.id.story_playback_frame_layout);
        // The playback frame's height is its width times 9 over 16; a frame 1280 wide would be 720
        // high.
        assertEquals("16:9", frame.getLayoutParams().width * 9 / 16, frame.getLayoutParams().height);
    }

    @Test
    public void playingAStoryRunsItsSlidesWithItsSoundtrackRecordsTheViewAndStopsAtTheEnd() throws Exception {
        final String track = "00bg/seed-tone.wav";
        // The third argument is spliced into the story JSON after the slides, adding a background
        // track by ticket id.
        long id = publish("Lake trip", IMAGE_SLIDE, ",\"background_audio\":{\"ticket\":{\"id\":\"" + track + "\",\"type\":\"Audio\"}}");
        start();
        final StoryDetailsDialogFragment details = openDetails(0);
        final View play = details.getView().findViewById(R.id.play_button);
        play.performClick();
        // Idling commits the slideshow fragment that play adds inside the details dialog.
        shadowOf(Looper.getMainLooper()).idle();

        SlideShowFragment slideshow = (SlideShowFragment) details.getChildFragmentManager().findFragmentById(R.id.slideshow);
        assertNotNull(slideshow);
        android.view.ViewGroup frame = (android.view.ViewGroup) slideshow.getView().findViewById(R.id.slide_frame);
        // The first slide is the image slide, shown as a SlideViewImage.
        assertTrue(frame.getChildAt(0) instanceof SlideViewImage);
        assertEquals(View.GONE, play.getVisibility());
        // Polled because the view is recorded by a background request; the server's story record
        // then counts one view.
        DrawerFixture.await("the view recorded", () -> get("stories/native/" + id).contains("\"views\":1"));
        // The soundtrack is ready once the cache holds a file for its audio path with the mp3
        // extension.
        DrawerFixture.await("the soundtrack", () -> null != CacheStore.getInstance(activity).getPath(FileLoader.getAudioPath(track), "mp3"));

        // a tap on the player shows the controls
        slideshow.getView().performClick();
        DrawerFixture.await("the controls", () -> play.getVisibility() == View.VISIBLE);

        // With a single slide, the show ends on its own and removes the slideshow fragment.
        DrawerFixture.await("the end of the slideshow", () -> details.getChildFragmentManager().findFragmentById(R.id.slideshow) == null);
    }

    @Test
    public void aNarratedSlideStaysOnScreenWhileItsNarrationPlaysThenTheShowMovesOn() throws Exception {
        final String audio = "aaaabbbbccccddddaaaabbbbccccdddd";
        // Replacing the closing braces of the image object gives the slide an audio entry beside
        // its image.
        publish("Lake trip", IMAGE_SLIDE.replace("}}", "},\"audio\":{\"id\":\"" + audio + "\",\"type\":\"Audio\"}}"));
        // The player for the narration URL is given 20000 ms of media with no preparation delay,
        // longer than the slide's 15 s pan.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ServerConfig.getVideoUrl() + "/" + SlideUtils.toHashedPath(audio + ".mp3")),
                new ShadowMediaPlayer.MediaInfo(20000, 0));
        final MediaPlayer[] narration = new MediaPlayer[1];
        // The create listener keeps the last player built, which is taken as the narration.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> narration[0] = player);
        start();
        final StoryDetailsDialogFragment details = openDetails(0);
        details.getView().findViewById(R.id.play_button).performClick();
        // The host's frames run the slide's 15 s pan within one idle, and the narration's clock with it.
        DrawerFixture.await("the narration", () -> narration[0] != null && narration[0].isPlaying());
        // Still showing, because the narration runs on past the pan.
        assertNotNull(details.getChildFragmentManager().findFragmentById(R.id.slideshow));
        // If the 15 s pan has already run with the narration, 6 more seconds bring the clock to 21
        // s, past the 20 s narration, so the show has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertNull("the show ends with the narration", details.getChildFragmentManager().findFragmentById(R.id.slideshow));
    }

    @Test
    public void theVideoMixOptionLoadsTheServersMixSavesItToTheMixAlbumAndOpensItInAPlayer() throws Exception {
        // a photo uploaded as the app uploads, so the server makes the story's mix
        File photo = DrawerFixture.writePhoto(new File(fixture.dataDir, "camera/photo.jpg"));
        // A one-element array so the upload callback can hand its ticket back.
        final UploadTicket[] photoTicket = new UploadTicket[1];
        // The upload goes through MediaUploader with the user's token, so the story below points
        // to a ticket the server really holds.
        new MediaUploader().startUpload(fixture.context, StoryService.getInstance(fixture.context).getAccessToken(), MediaType.Image, null,
                photo.getPath(), (taskId, ticket, error) -> photoTicket[0] = ticket);
        DrawerFixture.await("the upload", () -> photoTicket[0] != null);
        publish("Lake trip", "{\"image\":{\"id\":\"" + photoTicket[0].ticketId + "\"}}",
                ",\"background_audio\":{\"ticket\":{\"id\":\"00bg/seed-tone.wav\"}}");
        start();
        // The mix url is read from the story as the list holds it.
        String mixUrl = ((Story) list.getAdapter().getItem(0)).mixUrl;
        // Saving the Mix preview option makes play fetch the mix video instead of running the
        // slideshow.
        PreviewOptionsListDialogFragment.savePreference(PreviewOptionsListDialogFragment.PreviewOption.Mix, activity);
        // Registered before play so the mix's MediaStore insert has a provider to reach.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        openDetails(0).getView().findViewById(R.id.play_button).performClick();
        final Intent[] player = new Intent[1];
        DrawerFixture.await("the player", () -> (player[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, player[0].getAction());
        assertEquals("video/mp4", player[0].getType());
        // The server keeps the mix in its media folder at the url's path after the video base url,
        // so it can be compared byte for byte with the file the player opens.
        File mix = new File(fixture.dataDir, "media/" + mixUrl.substring((ServerConfig.getVideoUrl() + "/").length()));
        assertArrayEquals(Files.readAllBytes(mix.toPath()), Files.readAllBytes(new File(player[0].getData().getPath()).toPath()));
        // The first insert the resolver recorded is the saved mix, filed under the ZaldaroMix
        // album.
        assertEquals("ZaldaroMix", shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Video.Media.ALBUM));
        // the gallery still opens, and lists the saved mix's album
        MediaGalleryActivity gallery = Robolectric.buildActivity(MediaGalleryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((GridView) gallery.findViewById(R.id.container).findViewWithTag("ALBUMS_GRID_VIEW_TAG")).getAdapter().getCount());
    }

    @Test
    public void unfoldingListsTheSlidesAndAStoryMissingFromTheCacheShowsNone() throws Exception {
        // Two slides, image then video, joined by a comma into the slides array.
        long id = publish("Lake trip", IMAGE_SLIDE + "," + VIDEO_SLIDE);
        start();

        // Unfold looks the story up by id; start has already loaded it into the cache that this
        // screen reads.
        UnfoldActivity unfold = Robolectric.buildActivity(UnfoldActivity.class,
                new Intent().putExtra(UnfoldActivity.EXTRA_STORY_ID, id)).setup().get();
        ListView slides = (ListView) unfold.findViewById(R.id.list_view);
        assertEquals(2, slides.getCount());
        View imageRow = slides.getAdapter().getView(0, null, slides);
        View videoRow = slides.getAdapter().getView(1, null, slides);
        // Only the video row shows a play button.
        assertEquals(View.GONE, imageRow.findViewById(R.id.play_button).getVisibility());
        videoRow.findViewById(R.id.play_button).performClick();
        // No app can play video in the test environment, so the click shows this toast instead of
        // starting a player.
        assertEquals(unfold.getString(R.string.no_matching_video_players), ShadowToast.getTextOfLatestToast());

        UnfoldActivity missing = Robolectric.buildActivity(UnfoldActivity.class,
                new Intent().putExtra(UnfoldActivity.EXTRA_STORY_ID, id + 1000)).setup().get();
        assertEquals(0, ((ListView) missing.findViewById(R.id.list_view)).getCount());
    }

    @Test
    public void deletingAStoryTakesItOffTheServerAndTheList() throws Exception {
        publish("Kept", "");
        // Published last, so it is first in the list and the one removed below.
        long id = publish("Lake trip", "");
        start();
        assertEquals(2, list.getCount());

        openDetails(0).getView().findViewById(R.id.remove_story_button).performClick();
        DrawerFixture.await("the removal", () -> list.getCount() == 1);
        assertEquals("Kept", title(0));
        // Asking for the removed id now returns a 404 code in the JSON body, which send returns
        // even for an error status.
        assertTrue(get("stories/native/" + id).contains("\"code\":\"404\""));
    }

    @Test
    public void aRemovalTheServerRefusesIsShownAndTheStoryStays() throws Exception {
        long id = publish("Lake trip", "");
        start();
        // The story is removed on the server directly, so the screen's own removal later refers to
        // a story that no longer exists.
        send("POST", "stories/native/remove", "[{\"id\":" + id + "}]");

        openDetails(0).getView().findViewById(R.id.remove_story_button).performClick();
        DrawerFixture.await("the error", () -> ShadowToast.getLatestToast() != null);
        // The toast carries the server's message, and the row stays because the removal failed.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("No story"));
        assertEquals(1, list.getCount());
    }

    private StoryDetailsDialogFragment openDetails(int position) {
        // A row view is built just for the click, since the list has not been laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        StoryDetailsDialogFragment details = (StoryDetailsDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("STORY_DETAILS_DIALOG_FRAGMENT_TAG");
        assertNotNull(details);
        return details;
    }

    /** Waits until the service's handler thread has run every task queued so far, then runs what they posted. */
    private void sync() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        StoryService service = StoryService.getInstance(fixture.context);
        // The load's own result is ignored; only the callback matters, since it runs after the
        // tasks queued ahead of it.
        service.fetchStories(fixture.context, service.getUser(), false, null, null, StoryService.MAX_LOAD_COUNT, false, new Listener() {
            @Override
            public void onStoriesLoaded(String taskId, SortedMap<Long, Story> stories, String reason) {
                done.countDown();
            }
        });
        // Up to 500 rounds of idling plus a 20 ms wait, about 10 seconds, because the callback may
        // be posted to the main looper and only runs when it is idled.
        for (int i = 0; i < 500 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            done.await(20, TimeUnit.MILLISECONDS);
        }
        // A last idle runs whatever the finished tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title(int position) {
        return ((Story) list.getAdapter().getItem(position)).title;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Publishes a story on the server; returns its id. */
    private long publish(String title, String slides, String... fields) throws Exception {
        // The body is a one-element JSON array; the title goes in as is, the slides inside
        // brackets, and only the first extra field string is appended after them.
        String body = send("POST", "stories/native", "[{\"title\":\"" + title + "\",\"description\":\"A day out\",\"slides\":[" + slides + "]"
                + (fields.length > 0 ? fields[0] : "") + "}]");
        // The id is read from data[0].id of the answer; path yields a missing node rather than
        // null, so a reply without it gives 0.
        return new ObjectMapper().readTree(body).path("data").path(0).path("id").asLong();
    }

    private String get(String path) throws Exception {
        return send("GET", path, null);
    }

    private String send(String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerConfig.getApiUrl() + "/" + path).openConnection();
        connection.setRequestMethod(method);
        // Every request carries the signed-in user's token as a bearer token.
        connection.setRequestProperty("Authorization", "Bearer " + StoryService.getInstance(fixture.context).getAccessToken());
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Statuses of 400 and above are read from the error stream, so error bodies come back as
        // text instead of throwing.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The \A delimiter makes the whole stream a single token; an empty body returns an
            // empty string.
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
