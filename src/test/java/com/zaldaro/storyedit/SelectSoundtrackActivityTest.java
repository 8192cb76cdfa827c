/*
 * Drives SelectSoundtrackActivity under Robolectric against a StubServer and a MediaStoreProvider
 * that is registered before each test. Each test opens the picker with an empty AudioEntity and
 * switches the FragmentTabHost to a tab: tab 0 lists the device's songs and tab 1 lists the
 * server's collection. It then pumps the paused main looper until the background loads finish,
 * clicks a row, and reads the AudioEntity back from the result intent. The server lives in a
 * field. After each test it is stopped and its system property is cleared, so the next startServer
 * call begins from scratch.
 */
package com.zaldaro.storyedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldaro.R;
import com.zaldaro.api.lib.bgaudio.AudioEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubhost.MediaStoreProvider;
import stubserver.StubServer;
import unnamed.AudioService;
import unnamed.CacheStore;
import unnamed.FileLoader;
import unnamed.ServerConfig;

/**
 * Picking the story's soundtrack as the editor opens the picker (AUDIO_EXTRA in, AUDIO_EXTRA out):
 * a track of the stand-in server's audio collection, previewed into the cache, or one of the
 * host's own songs; and the branches the tabs check.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectSoundtrackActivityTest {

    /**
     * Collection id of the track a seeded server offers. The library test builds its cache URL
     * from this id and expects it back as the picked AudioEntity.id.
     */
    static final String SEED_TRACK = "00bg/seed-tone.wav";

    /**
     * A fresh directory for each test; the server's files and the device song are created under
     * it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Null until startServer(boolean) runs. tearDown stops it only when it is set, and the
     * no-network test sets it back to null after stopping the server itself.
     */
    private StubServer server;

    /**
     * Starts the stand-in server, on the address AudioService's singleton took when it was made
     * (a test before may have made it), and lets the next load fetch the collection again.
     */
    static StubServer startServer(File dir, boolean seeded) throws Exception {
        // The first start uses whatever port StubServer picks.
        StubServer server = StubServer.start(dir);
        // The property is set before AudioService.getInstance() is called, so a singleton first
        // made on the next line reads this server's address.
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.baseUrl());
        String api = AudioService.getInstance().getBaseUrl();
        // A singleton left over from an earlier test keeps its old base URL, which then does not
        // begin with this server's URL plus "/". In that case the server is restarted on the port
        // parsed from that URL: a base URL on port 43210 restarts it on 43210.
        if (!api.startsWith(server.baseUrl() + "/")) {
            server.stop();
            server = StubServer.start(dir, URI.create(api).getPort());
            System.setProperty(ServerConfig.SERVER_PROPERTY, server.baseUrl());
        }
        // Only seeded servers offer a track; the empty-collection test passes false.
        if (seeded) server.seed();
        // Setting the private collectionStale flag through reflection makes the next library load
        // fetch the collection again, rather than reuse one fetched in an earlier test. If the
        // field is renamed, getDeclaredField throws and every test that starts a server fails.
        Field stale = AudioService.class.getDeclaredField("collectionStale");
        stale.setAccessible(true);
        stale.setBoolean(AudioService.getInstance(), true);
        return server;
    }

    private void startServer(boolean seeded) throws Exception {
        server = startServer(folder.newFolder(), seeded);
    }

    @Before
    public void setUpMediaStore() {
        // Registers the provider under the "media" authority used by MediaStore URIs, so the
        // activity's song query and the test's insert both reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void tearDown() {
        // The property is cleared so the next test's startServer sets its own address.
        if (server != null) server.stop();
        System.clearProperty(ServerConfig.SERVER_PROPERTY);
    }

    /** Opens the picker as StoryEditActivity.pickSoundtrack does for a story without soundtrack. */
    private static SelectSoundtrackActivity open() {
        // An empty id and empty path mean no soundtrack; the cancel/accept test expects exactly
        // these values back when nothing is picked.
        AudioEntity none = new AudioEntity();
        none.id = "";
        none.path = "";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectSoundtrackActivity.class)
                .putExtra(SelectSoundtrackActivity.AUDIO_EXTRA, none);
        // setup() runs the activity through create, start, resume and visible; idle() then runs
        // the work it posted.
        SelectSoundtrackActivity activity = Robolectric.buildActivity(SelectSoundtrackActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs every task already queued on the paused main looper without moving its clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted work until the condition holds (background loads and downloads), 10 s at most. */
    static void await(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of a 50 ms real sleep, which lets background threads progress,
        // followed by 50 ms of looper time, which delivers what they posted. That is about 10 s in
        // all.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checks once more, so a timeout fails the test with an assertion.
        assertTrue(condition.call());
    }

    /**
     * Idling after the tab switch lets the tab's fragment attach, so the list is looked up inside
     * the current tab content.
     */
    static ListView showTab(SelectSoundtrackActivity activity, int tab) {
        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        idle();
        return (ListView) activity.findViewById(android.R.id.tabcontent).findViewById(android.R.id.list);
    }

    static View row(ListView list, int position) {
        // A ListView creates its row views only during layout, so it is measured and laid out at
        // 480×800 before getChildAt can return a row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Children are indexed from the first visible position; a row outside the 800 px window
        // gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void clickRow(ListView list, int position) {
        // Goes through the list's OnItemClickListener as a tap would, passing the row view, its
        // position and its adapter id.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    static AudioEntity accept(Activity activity) {
        // The accept button must finish the activity with RESULT_OK; the AudioEntity is then read
        // from the serialized extra.
        activity.findViewById(R.id.accept_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return (AudioEntity) shadow.getResultIntent().getSerializableExtra(SelectSoundtrackActivity.AUDIO_EXTRA);
    }

    @Test
    public void picksAndPreviewsALibraryTrack() throws Exception {
        startServer(true);
        SelectSoundtrackActivity activity = open();
        final ListView list = showTab(activity, 1);
        // The seeded collection holds one track, so the list is ready once it has one row.
        await(() -> list.getAdapter().getCount() == 1);
        View track = row(list, 0);
        assertEquals("A 440 Hz", ((TextView) track.findViewById(R.id.song)).getText().toString());
        assertEquals("Test tone", ((TextView) track.findViewById(R.id.genre)).getText().toString());

        // preview: FileLoader fetches the track into the cache
        track.findViewById(R.id.play_button).performClick();
        // The cache is keyed by the download URL that FileLoader derives from the collection id,
        // with "mp3" as the extension.
        final String url = FileLoader.getAudioPath(SEED_TRACK);
        // getPath stays null until the preview download has been stored.
        await(() -> CacheStore.getInstance(activity).getPath(url, "mp3") != null);

        clickRow(list, 0);
        AudioEntity picked = accept(activity);
        assertEquals(SEED_TRACK, picked.id);
        // A library track is identified by its id alone and carries no local path.
        assertNull(picked.path);
        assertEquals("A 440 Hz", picked.song);
        assertEquals("Stand-in", picked.author);
    }

    @Test
    public void picksOneOfTheDevicesOwnSongs() throws Exception {
        // An empty file is enough, since only its path goes into the MediaStore row.
        File song = folder.newFile("song.mp3");
        new FileOutputStream(song).close();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.AudioColumns.DATA, song.getPath());
        row.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, "song.mp3");
        row.put(MediaStore.Audio.AudioColumns.ARTIST, "Someone");
        row.put(MediaStore.Audio.AudioColumns.DURATION, 3000);
        // Inserted before open(), so the songs tab's first query already sees it.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        startServer(true);

        SelectSoundtrackActivity activity = open();
        final ListView list = showTab(activity, 0);
        // The picker has exactly two tabs: device songs and the server library.
        assertEquals(2, ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
        await(() -> list.getAdapter().getCount() == 1);
        // For device songs the genre view shows the ARTIST column.
        assertEquals("Someone", ((TextView) row(list, 0).findViewById(R.id.genre)).getText().toString());

        clickRow(list, 0);
        AudioEntity picked = accept(activity);
        // A device song comes back with its file path, its DISPLAY_NAME as song, its ARTIST as
        // author, and custom set.
        assertEquals(song.getPath(), picked.path);
        assertEquals("song.mp3", picked.song);
        assertEquals("Someone", picked.author);
        assertTrue(picked.custom);
    }

    @Test
    public void emptyCollectionAndNoSongsShowEmptyLists() throws Exception {
        startServer(false);
        SelectSoundtrackActivity activity = open();
        final ListView songs = showTab(activity, 0);
        // Tab 0 is current, so the activity-wide lookup finds the songs tab's progress bar; GONE
        // marks the end of its load.
        await(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(0, songs.getAdapter().getCount());

        final ListView library = showTab(activity, 1);
        // Looked up inside tabcontent so that the library tab's own progress bar is found.
        final View spinner = activity.findViewById(android.R.id.tabcontent).findViewById(R.id.progress_bar);
        await(() -> spinner.getVisibility() == View.GONE);
        assertEquals(0, library.getAdapter().getCount());
        // An empty but successful load shows no toast, unlike the failure in the next test.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkTheLibraryTellsSoAndStaysEmpty() throws Exception {
        startServer(true);
        // AudioService still points at this server's port, which is now closed; the field is set
        // to null so tearDown does not stop the server a second time.
        server.stop();
        server = null;
        SelectSoundtrackActivity activity = open();
        final ListView library = showTab(activity, 1);
        // Only the appearance of a toast is checked, not its text.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(0, library.getAdapter().getCount());
    }

    @Test
    public void nothingPickedReturnsTheAudioPassedInAndCancelReturnsNothing() throws Exception {
        startServer(true);
        // Accepting without picking returns the entity that was passed in, with its empty id and
        // path.
        AudioEntity picked = accept(open());
        assertEquals("", picked.id);
        assertEquals("", picked.path);

        SelectSoundtrackActivity activity = open();
        // Cancel finishes the activity with RESULT_CANCELED and sets no result intent.
        activity.findViewById(R.id.cancel_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
