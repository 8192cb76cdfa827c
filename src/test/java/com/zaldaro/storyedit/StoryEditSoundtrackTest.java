/*
 * Drives the story editor's soundtrack section under Robolectric against a stub server started
 * fresh for each test. setUp resets the session, signs in with the seed account and adds an
 * offline story, and each test opens the editor on that story's id. The editor starts the picker
 * for a result, and the picker is built as a separate activity from that exact intent. Its result
 * code and intent are handed back to the editor's onActivityResult by hand. idle() runs after each
 * step so queued work settles before the test checks story.backgroundAudio and the editor's views.
 */
package com.zaldaro.storyedit;

import static com.zaldaro.storyedit.SelectSoundtrackActivityTest.SEED_TRACK;
import static com.zaldaro.storyedit.SelectSoundtrackActivityTest.accept;
import static com.zaldaro.storyedit.SelectSoundtrackActivityTest.await;
import static com.zaldaro.storyedit.SelectSoundtrackActivityTest.clickRow;
import static com.zaldaro.storyedit.SelectSoundtrackActivityTest.idle;
import static com.zaldaro.storyedit.SelectSoundtrackActivityTest.showTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldaro.R;
import com.zaldaro.SessionReset;
import com.zaldaro.api.lib.domain.Story;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import stubhost.MediaStoreProvider;
import stubserver.StubServer;
import unnamed.CacheStore;
import unnamed.FileLoader;
import unnamed.ServerConfig;
import unnamed.StoryService;

/**
 * The editor's soundtrack section: it opens the picker, takes its pick as the story's background
 * audio, plays and stops it (a library track through AudioService, a song of the device through
 * MediaPlayer) and removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryEditSoundtrackTest {

    /**
     * Each test gets a new directory for the server's files and the device song, and JUnit deletes
     * it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private Application app;
    private Story story;

    @Before
    public void setUp() throws Exception {
        // The server's files live in a new folder under the rule's root, so no test sees another's
        // data.
        server = SelectSoundtrackActivityTest.startServer(folder.newFolder(), true);
        app = RuntimeEnvironment.getApplication();
        SessionReset.reset(app);
        StoryService service = StoryService.getInstance(app);
        // signIn must return non-null, so a failed sign-in stops the test here rather than later
        // in the editor.
        assertNotNull(service.signIn(app, StubServer.SEED_USERNAME, StubServer.SEED_PASSWORD));
        story = new Story();
        // openEditor reads story.storyId after this call, so the story must have an id by then.
        service.addOfflineStory(app, story, "Trip");
    }

    @After
    public void tearDown() {
        server.stop();
        // The server property is a JVM-wide system property; clearing it keeps its value from
        // reaching later tests.
        System.clearProperty(ServerConfig.SERVER_PROPERTY);
    }

    private StoryEditActivity openEditor() {
        // The editor finds the story through this extra; longValue unboxes the Long id.
        Intent intent = new Intent(app, StoryEditActivity.class).putExtra(StoryEditActivity.EXTRA_STORY_ID, story.storyId.longValue());
        // setup() takes the activity through create, start and resume, and idle() then drains what
        // those callbacks posted.
        StoryEditActivity editor = Robolectric.buildActivity(StoryEditActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    /** Taps the "no soundtrack" view and runs the picker the editor asks for. */
    private static SelectSoundtrackActivity pickFrom(StoryEditActivity editor, ShadowActivity.IntentForResult[] request) {
        // Clicking the empty-soundtrack view is how the editor starts the picker; the shadow
        // queues that request instead of running it.
        editor.findViewById(R.id.no_soundtrack_view).performClick();
        // The one-element array carries the request back to the caller, which needs its request
        // code for returnTo.
        request[0] = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(SelectSoundtrackActivity.class.getName(), request[0].intent.getComponent().getClassName());
        // Building the picker from the editor's own intent passes along whatever extras the editor
        // set.
        SelectSoundtrackActivity picker = Robolectric.buildActivity(SelectSoundtrackActivity.class, request[0].intent).setup().get();
        idle();
        return picker;
    }

    private static void returnTo(StoryEditActivity editor, ShadowActivity.IntentForResult request, Activity picker) {
        // The two activities are built separately, so the picker's result code and result intent
        // are passed to the editor's onActivityResult directly.
        editor.onActivityResult(request.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    private static int icon(ImageView button) {
        // Returns the resource id the button's current drawable came from; comparing it with
        // btn_music_play or btn_music_stop shows whether the editor thinks audio is playing.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aLibraryTrackIsPickedPlayedStoppedAndRemoved() throws Exception {
        StoryEditActivity editor = openEditor();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        SelectSoundtrackActivity picker = pickFrom(editor, request);
        // The first round accepts without choosing a row, which must leave the story with no
        // soundtrack.
        accept(picker);
        returnTo(editor, request[0], picker);
        assertNull("no pick, no soundtrack", story.backgroundAudio);
        picker = pickFrom(editor, request);
        // Tab 1 is the library list, and it fills in after the page shows, so await polls until
        // the single seed track is listed.
        final ListView library = showTab(picker, 1);
        await(() -> library.getAdapter().getCount() == 1);
        clickRow(library, 0);
        accept(picker);
        returnTo(editor, request[0], picker);

        // A library pick is stored by its ticket id and has no local file path.
        assertEquals(SEED_TRACK, story.backgroundAudio.ticket.ticketId);
        assertNull(story.backgroundAudio.localPath);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.soundtrack_view).getVisibility());
        assertEquals("A 440 Hz", ((TextView) editor.findViewById(R.id.sountrack_name)).getText().toString());

        // play: AudioService fetches the track into the cache, showing its progress, then plays it
        String url = FileLoader.getAudioPath(SEED_TRACK);
        // The cache file's path comes from the track's audio URL and the "mp3" extension;
        // registering 3000 ms of media info for that path lets ShadowMediaPlayer prepare the file
        // once it is downloaded.
        final String cached = CacheStore.getInstance(app).getFilePath(url, "mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(3000, 0));
        final ImageView play = (ImageView) editor.findViewById(R.id.play_button);
        play.performClick();
        // The progress frame is visible right after the click, before the download is done.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.frame_progress).getVisibility());
        // Polls until all three hold: the file is in the cache, the button shows the stop icon,
        // and the button is visible.
        await(() -> new File(cached).isFile() && icon(play) == R.drawable.btn_music_stop && play.getVisibility() == View.VISIBLE);
        assertEquals("100", ((TextView) editor.findViewById(R.id.percents)).getText().toString());

        // stop
        play.performClick();
        // A second click stops playback and the icon turns back to play.
        assertEquals(R.drawable.btn_music_play, icon(play));

        // remove
        editor.findViewById(R.id.delete_sountrack_button).performClick();
        // Deleting clears backgroundAudio and swaps the soundtrack view back to the empty one.
        assertNull(story.backgroundAudio);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.no_soundtrack_view).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.soundtrack_view).getVisibility());
    }

    @Test
    public void aSongOfTheDeviceIsPickedAndPlayedFromItsFile() throws Exception {
        File song = folder.newFile("song.mp3");
        // An empty file is enough, because ShadowMediaPlayer plays from the media info registered
        // for the path, not from the file's bytes.
        new FileOutputStream(song).close();
        // Registers MediaStoreProvider under the "media" authority, so MediaStore queries from the
        // picker reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.AudioColumns.DATA, song.getPath());
        row.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, "song.mp3");
        row.put(MediaStore.Audio.AudioColumns.ARTIST, "Someone");
        // This single row is what the picker's song list shows.
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        // Registered before the editor opens, so playing from the song's path can prepare at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        StoryEditActivity editor = openEditor();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        SelectSoundtrackActivity picker = pickFrom(editor, request);
        // Tab 0 lists the device's songs.
        final ListView songs = showTab(picker, 0);
        await(() -> songs.getAdapter().getCount() == 1);
        clickRow(songs, 0);
        accept(picker);
        returnTo(editor, request[0], picker);

        // a local ticket, uploaded at publish
        assertEquals(song.getPath(), story.backgroundAudio.localPath);
        assertEquals(1, story.backgroundAudio.ticket.status);
        assertEquals("Someone", ((TextView) editor.findViewById(R.id.sountrack_artist)).getText().toString());

        ImageView play = (ImageView) editor.findViewById(R.id.play_button);
        // There is no await here: the icon changes right on the click, with no download first.
        play.performClick();
        assertEquals(R.drawable.btn_music_stop, icon(play));
        play.performClick();
        assertEquals(R.drawable.btn_music_play, icon(play));
    }

    @Test
    public void withoutNetworkThePickerIsNotOpened() {
        StoryEditActivity editor = openEditor();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the network info of every listed type leaves the connectivity shadow with no
        // connection.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_ETHERNET})
            shadowOf(connectivity).setNetworkInfo(type, null);
        editor.findViewById(R.id.no_soundtrack_view).performClick();
        // No activity is started for a result, so the picker never opens.
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
        // Instead, the editor shows the requires_internet text as a toast.
        assertEquals(app.getString(R.string.requires_internet), ShadowToast.getTextOfLatestToast());
        assertNull(story.backgroundAudio);
    }
}
