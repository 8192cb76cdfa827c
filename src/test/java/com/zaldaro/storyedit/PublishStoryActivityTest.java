/*
 * Exercises publishing end to end with the real upload service bound. Each test builds an offline
 * story with one photo slide whose pending ticket sits in the local ticket store, opens the
 * publish screen, and waits on the background upload with UploadFixture.await. The success path
 * checks that the server assigns a story id, that the jobs screen closes once the transcoded bytes
 * are uploaded, that the local ticket record is replaced by the server's, and that the new id goes
 * back to the caller. Other tests cover a stopped server and the editor's share action leading on
 * to sharing.
 */
package com.zaldaro.storyedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Looper;

import com.zaldaro.DrawerFixture;
import com.zaldaro.R;
import com.zaldaro.api.lib.data.ImageTranscodingParameters;
import com.zaldaro.api.lib.domain.MediaType;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.UploadTicket;
import com.zaldaro.api.lib.sharing.SharingActivity;
import com.zaldaro.api.lib.upload.UploadFixture;
import com.zaldaro.api.lib.upload.view.JobsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import unnamed.BundleUtils;
import unnamed.ServerConfig;
import unnamed.SlideUtils;
import unnamed.StoryService;
import unnamed.StoryService2;
import unnamed.TicketStore;

/**
 * Publishing runs through the real application: its upload service is bound for real, the image
 * is transcoded by the Transcoder stand-in, and the stand-in server receives the bytes and the story.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishStoryActivityTest {

    /**
     * Owns the app context, data directory and server for one test; tearDown stops it.
     */
    private DrawerFixture fixture;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Makes Robolectric bind the real upload service instead of only recording the bind; it is
        // cleared in tearDown so later test classes are unaffected.
        System.setProperty("robolectric.bindRealServices", "true");
        fixture = new DrawerFixture();
        context = fixture.context;
    }

    @After
    public void tearDown() {
        fixture.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    /** A story with one photo slide, as the editor keeps it: a pending ticket the upload transcodes (attachImage with rotate). */
    private Story storyWithPhoto() throws Exception {
        Story story = new Story();
        StoryService.getInstance(context).addOfflineStory(context, story, "Trip");
        Slide slide = new Slide();
        story.slides.add(slide);
        ImageTranscodingParameters image = new ImageTranscodingParameters();
        // The parameters' format field carries the source photo's path here.
        image.format = DrawerFixture.writePhoto(new File(fixture.dataDir, "camera/photo.jpg")).getPath();
        // The upload thread has the app's 128000-byte stack; Robolectric's first load of the framework
        // classes ExifInterface reaches goes deeper than that, so they are loaded here first.
        new ExifInterface(image.format);
        // The ticket points at a fresh temporary .jpg, the file the transcoded image ends up in,
        // as the byte comparison in the first test shows.
        SlideUtils.createTicket(slide, "jpg", MediaType.Image, ServerConfig.createTempFileName(context, ".jpg"), null);
        slide.image.transcodingData = BundleUtils.toByteArray(image);
        slide.image.checksum = story.title;
        TicketStore store = TicketStore.open(context);
        // Stores the ticket so the upload service can find it; each open here is paired with
        // closeDatabase.
        store.insert(slide.image);
        TicketStore.closeDatabase(store);
        return story;
    }

    /** Opens the screen as ShareHelper does; the upload service connects while the screen comes up. */
    private PublishStoryActivity publish(Story story) {
        ActivityController<PublishStoryActivity> controller = Robolectric.buildActivity(PublishStoryActivity.class,
                new Intent(context, PublishStoryActivity.class).putExtra(PublishStoryActivity.STORY_ID_EXTRA, story.storyId)).create();
        // Idling between create and start delivers what create posted, including the service
        // connection, before the later lifecycle steps run.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.start().postCreate(null).resume().visible().get();
    }

    @Test
    public void storyWithPhotoIsPublishedAndItsUploadArrives() throws Exception {
        Story story = storyWithPhoto();
        UploadTicket local = story.slides.get(0).image;
        final PublishStoryActivity activity = publish(story);

        // The jobs screen is started for a result only after the story exists on the server, as
        // the id check below confirms.
        UploadFixture.await("the jobs screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult jobs = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(JobsView.class.getName(), jobs.intent.getComponent().getClassName());
        // The jobs screen must finish by itself once the queue empties, and the wait below relies
        // on this.
        assertTrue(jobs.intent.getBooleanExtra(JobsView.CLOSE_ON_COMPLETE_EXTRA, false));

        // the server gave the story an id; its slide holds the server's ticket
        final Story published = StoryService2.getCachedStory(activity.getStoryId());
        assertTrue(published.storyId > 0);
        final String ticketId = published.slides.get(0).image.ticketId;

        // the jobs screen closes once the queue is empty: the transcoded photo is on the server
        final JobsView view = Robolectric.buildActivity(JobsView.class, jobs.intent).setup().get();
        UploadFixture.await("the jobs screen closing", () -> {
            // Each poll advances the main looper clock by 500 ms so the screen's delayed work gets
            // to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return view.isFinishing();
        });
        // The local ticket file now holds the transcoded image, and the server stored the same
        // bytes under the server's ticket id.
        byte[] transcoded = Files.readAllBytes(new File(local.fileName).toPath());
        assertTrue(transcoded.length > 0);
        assertArrayEquals(transcoded, Files.readAllBytes(new File(fixture.dataDir, "uploads/" + ticketId).toPath()));
        assertTrue(new File(fixture.dataDir, "media/" + SlideUtils.toHashedPath(ticketId + ".large.jpg")).isFile());

        // the local record now stands for the server's ticket, no longer pending
        TicketStore store = TicketStore.open(context);
        // The record was rekeyed: the local ticket id finds nothing, and the server id's status is
        // 0, while the failure test reads 1 for a pending ticket.
        assertNull(store.findByTicket(local.ticketId));
        assertEquals(0, store.findByTicket(ticketId).status);
        TicketStore.closeDatabase(store);

        // the editor gets the new id back
        shadowOf(activity).receiveResult(jobs.intent, shadowOf(view).getResultCode(), null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals((long) published.storyId, shadowOf(activity).getResultIntent().getLongExtra(PublishStoryActivity.STORY_ID_EXTRA, 0));
        assertEquals("Trip", StoryService2.getCachedStory(published.storyId).title);
    }

    @Test
    public void serverFailingOnCreateCancelsAndKeepsTheTicketPending() throws Exception {
        Story story = storyWithPhoto();
        // With the server stopped before the screen opens, creating the story fails and the screen
        // cancels.
        fixture.server.stop();
        final PublishStoryActivity activity = publish(story);

        UploadFixture.await("the cancel", activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        TicketStore store = TicketStore.open(context);
        // Status 1 is the pending state the ticket was stored in.
        assertEquals(1, store.findByTicket(story.slides.get(0).image.ticketId).status);
        TicketStore.closeDatabase(store);
    }

    @Test
    public void theEditorsShareActionPublishesTheStoryThenOpensSharing() throws Exception {
        Story story = storyWithPhoto();
        StoryEditActivity editor = Robolectric.buildActivity(StoryEditActivity.class, new Intent(context, StoryEditActivity.class)
                .putExtra(StoryEditActivity.EXTRA_STORY_ID, story.storyId.longValue())).setup().get();
        // The share action only starts the publish screen for a result; the test then opens that
        // screen itself with the same story.
        shadowOf(editor).clickMenuItem(R.id.action_share);
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(PublishStoryActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals((long) story.storyId, request.intent.getLongExtra(PublishStoryActivity.STORY_ID_EXTRA, 0));

        final PublishStoryActivity activity = publish(story);
        UploadFixture.await("the jobs screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult jobs = shadowOf(activity).getNextStartedActivityForResult();
        final JobsView view = Robolectric.buildActivity(JobsView.class, jobs.intent).setup().get();
        UploadFixture.await("the upload", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return view.isFinishing();
        });
        shadowOf(activity).receiveResult(jobs.intent, shadowOf(view).getResultCode(), null);

        // Passing the publish result to the editor gives it the server id and makes it start
        // sharing.
        editor.onActivityResult(request.requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertTrue(editor.getStoryId() > 0);
        assertTrue(StoryService2.getCachedStory(editor.getStoryId()).storyId > 0);
        Intent sharing = shadowOf(editor).getNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), sharing.getComponent().getClassName());
    }
}
