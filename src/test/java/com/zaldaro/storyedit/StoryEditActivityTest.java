/*
 * Drives StoryEditActivity under Robolectric with a DrawerFixture that is made before each test
 * and stopped after it. Stories are built through StoryService and opened with or without
 * EXTRA_STORY_ID. Each test acts on the editor's views and on dialog fragments found by tag.
 * Results from the screens the editor starts are fed back by calling onActivityResult directly,
 * with the extras those screens return. Outcomes are checked on the Story object itself, through
 * StoryService2's cache and through StoryService.isModified. Work posted to the main looper or run
 * on AsyncTasks is pumped by idle and waitUntil.
 */
package com.zaldaro.storyedit;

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
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaldaro.R;
import com.zaldaro.DrawerFixture;
import com.zaldaro.api.lib.data.ImageTranscodingParameters;
import com.zaldaro.api.lib.data.VideoTranscodingParameters;
import com.zaldaro.api.lib.edit.SoundEditActivity;
import com.zaldaro.api.lib.edit.TrimActivity;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.MediaType;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.UploadTicket;
import com.zaldaro.camerapicker.picker.PhotoVideoDialogFragment;
import com.zaldaro.mediagalery.activity.MediaGalleryActivity;
import com.zaldaro.mediagalery.content.Content;
import com.zaldaro.mediagalery.content.PhotoContent;
import com.zaldaro.mystories.MyStoriesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.obdarix.util.gui.DynamicGridViewBindable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import stubserver.StubServer;
import unnamed.BundleUtils;
import unnamed.ServerConfig;
import unnamed.SlideUtils;
import unnamed.StoryService;
import unnamed.StoryService2;

/**
 * The story editor, signed in against the stand-in server, run against the real screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryEditActivityTest {

    /**
     * Holds the generated JPEGs, the video clip and the narration file for each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Supplies the StubServer and its data directory that the picker-import test serves photos
     * from; tearDown stops it.
     */
    private DrawerFixture fixture;
    private Application app;
    private StoryService service;

    @Before
    public void setUp() throws Exception {
        fixture = new DrawerFixture();
        app = RuntimeEnvironment.getApplication();
        // The same per-application service is used to create offline stories and to read or clear
        // their modified flag.
        service = StoryService.getInstance(app);
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    private StoryEditActivity open(Long storyId) {
        Intent intent = new Intent(app, StoryEditActivity.class);
        // Without the extra the editor creates a new story, which the first test finds through
        // getStoryId().
        if (null != storyId) {
            intent.putExtra(StoryEditActivity.EXTRA_STORY_ID, storyId.longValue());
        }
        StoryEditActivity activity = Robolectric.buildActivity(StoryEditActivity.class, intent).setup().get();
        // setup() is followed by 200 ms of looper time so that the first round of posted work
        // runs.
        idle(200);
        return activity;
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock and runs every task that falls due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs posted work until the condition holds (the inserts run on an AsyncTask). */
    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms of looper time plus a 10 ms real sleep: about 10 s of looper
        // time but only about 2 s of real time. The sleep lets an AsyncTask's background work
        // finish, and the idle delivers its onPostExecute.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(10);
        }
        // Fails the test if the condition never held.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Writes a real 40×30 JPEG at quality 90, so that decoding, EXIF writing and file-size checks
     * have a valid image. Returns the file's path.
     */
    private String jpeg(String name) throws Exception {
        File file = folder.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** Taps the slide at a position and returns the menu it opens. */
    private static DialogFragment menu(StoryEditActivity activity, int position) {
        ((DynamicGridViewBindable) activity.findViewById(R.id.dynamic_grid)).performItemClick(null, position, position);
        // The 300 ms let the menu dialog fragment commit before it is looked up by tag.
        idle(300);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SLIDE_MENU_DIALOG_FRAGMENT_TAG");
    }

    /**
     * Creates an offline story titled "Trip" and appends count photo slides to the returned object
     * after addOfflineStory. The tests later assert on this same object after editing it through
     * the activity.
     */
    private Story storyWithPhotos(int count) throws Exception {
        Story story = new Story();
        service.addOfflineStory(app, story, "Trip");
        for (int i = 0; i < count; i++) {
            Slide slide = new Slide();
            // Indexes 0..count-1 match the list positions; later tests check how they are
            // renumbered after adding, deleting and dragging.
            slide.index = (long) i;
            slide.text = "";
            // A published photo: its thumbnails are on the server.
            slide.image = new UploadTicket();
            // The per-slide suffix i keeps the ticket ids distinct.
            slide.image.ticketId = "0123456789abcdef" + i + ".jpg";
            slide.image.mediaType = MediaType.Image;
            slide.image.storedSize = 0L;
            slide.image.totalSize = 0L;
            story.slides.add(slide);
        }
        return story;
    }

    @Test
    public void withoutAnIdANewStoryIsCreated() {
        StoryEditActivity activity = open(null);
        Story story = StoryService2.getCachedStory(activity.getStoryId());
        assertNotNull(story);
        // A newly created story gets a negative id.
        assertTrue(story.storyId < 0);
        assertTrue(service.isModified(story));
        assertEquals("New story", activity.getSupportActionBar().getTitle().toString());
        // The slides section stays hidden while the story has no slides.
        assertEquals(View.GONE, activity.findViewById(R.id.expandable_slides).getVisibility());
    }

    @Test
    public void anExistingStoryOpensWithItsSlides() throws Exception {
        Story story = storyWithPhotos(2);
        StoryEditActivity activity = open(story.storyId);
        assertEquals("Edit story", activity.getSupportActionBar().getTitle().toString());
        DynamicGridViewBindable grid = (DynamicGridViewBindable) activity.findViewById(R.id.dynamic_grid);
        // One grid item per slide.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.expandable_slides).getVisibility());
    }
    @Test
    public void galleryContentBecomesSlidesUpToThirty() throws Exception {
        // 28 existing slides against a limit of 30, so the gallery is asked for at most 30 − 28 =
        // 2 more.
        Story story = storyWithPhotos(28);
        StoryEditActivity activity = open(story.storyId);
        activity.findViewById(R.id.my_photos_button).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaGalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        assertEquals(2, gallery.intent.getIntExtra("MAX_SLIDES", -1));

        ArrayList<Parcelable> picked = new ArrayList<>();
        // Three photos are returned even though only two were allowed; the assertions below show
        // the story stops at 30.
        for (int i = 0; i < 3; i++) {
            PhotoContent photo = new PhotoContent();
            photo.type = Content.ContentType.PHOTO;
            photo.data = jpeg("pick" + i + ".jpg");
            photo.id = (long) i;
            picked.add(photo);
        }
        // Delivers the gallery's result directly, under its request code with the picked contents
        // in "CONTENT".
        activity.onActivityResult(gallery.requestCode, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("CONTENT", picked));
        // The inserts run on an AsyncTask, so the test waits until slide 30 exists and has its
        // image.
        waitUntil(() -> 30 == story.slides.size() && null != story.slides.get(29).image);

        // Extra looper time lets any further posted work run before the count is checked again,
        // proving the third photo added no 31st slide.
        idle(500);
        assertEquals(30, story.slides.size());
        // The new slides continue the numbering after 0..27, so the 30th has index 29.
        assertEquals(29L, (long) story.slides.get(29).index);
        assertEquals(1, story.slides.get(29).image.status);
    }

    @Test
    public void aCameraPhotoIsAddedAsASlide() throws Exception {
        StoryEditActivity activity = open(null);
        // The capture button shows the photo/video chooser; onPhotoRequested is then called as
        // choosing a photo there would.
        activity.findViewById(R.id.capture_new_media_button).performClick();
        idle(100);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PHOTO_VIDEO_DIALOG_FRAGMENT_TAG"));
        activity.onPhotoRequested();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The host's camera writes the picture where it was asked to.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Moves a generated JPEG to the EXTRA_OUTPUT path, the way a camera app writes its
        // picture.
        new File(jpeg("shot.jpg")).renameTo(new File(output.getPath()));
        // The data intent is null because the picture is taken from the output file.
        activity.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        Story story = StoryService2.getCachedStory(activity.getStoryId());
        // The slide is added on a background task.
        waitUntil(() -> 1 == story.slides.size());
        assertNotNull(story.slides.get(0).image);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.expandable_slides).getVisibility());
    }

    /**
     * Slide 1 is tapped so that the cover and delete actions can be checked against slides 0 and
     * 2, which are not touched.
     */
    @Test
    public void theSlideMenuSetsTheCoverAndDeletesAfterConfirmation() throws Exception {
        Story story = storyWithPhotos(3);
        StoryEditActivity activity = open(story.storyId);
        DynamicGridViewBindable grid = (DynamicGridViewBindable) activity.findViewById(R.id.dynamic_grid);
        Slide second = story.slides.get(1);
        grid.performItemClick(null, 1, 1);
        idle(300);
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SLIDE_MENU_DIALOG_FRAGMENT_TAG");
        assertTrue(menu instanceof PhotoSlideMenuDialogFragment);

        menu.getView().findViewById(R.id.cover_button).performClick();
        // Only the chosen slide gets isCover; the first slide's flag stays null rather than false.
        assertTrue(second.isCover);
        assertNull(story.slides.get(0).isCover);

        // Delete only asks for confirmation, so the list keeps 3 slides until the positive button
        // is clicked.
        menu.getView().findViewById(R.id.delete_button).performClick();
        assertEquals(3, story.slides.size());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(2, story.slides.size());
        assertFalse(story.slides.contains(second));
        // The slide that was third now has index 1, since the remaining slides are renumbered.
        assertEquals(1L, (long) story.slides.get(1).index);
    }

    @Test
    public void displayTimeAnimationAndTitleAreKept() throws Exception {
        Story story = storyWithPhotos(2);
        StoryEditActivity activity = open(story.storyId);
        ((SeekBar) activity.findViewById(R.id.display_time_seek_bar)).setProgress(100);
        assertEquals(6f, story.slides.get(1).durationSeconds, 0f);
        assertEquals("6s", ((TextView) activity.findViewById(R.id.display_time_text_view)).getText().toString());

        ImageView animation = (ImageView) activity.findViewById(R.id.toggle_button);
        // The animation toggle starts selected, and one click turns the story's animation off.
        assertTrue(animation.isSelected());
        animation.performClick();
        assertFalse(story.isAnimated());

        // The rename dialog writes the new title to the story and to the name label, and marks the
        // story modified.
        activity.findViewById(R.id.edit_story_name_button).performClick();
        idle(200);
        StoryInfoDialogFragment info = (StoryInfoDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("STORY_INFO_DIALOG_FRAGMENT_TAG");
        ((EditText) info.getView().findViewById(R.id.story_info_edit_text)).setText("Lake");
        info.getView().findViewById(R.id.accept_button).performClick();
        idle(200);
        assertEquals("Lake", story.title);
        assertEquals("Lake", ((TextView) activity.findViewById(R.id.story_name_value)).getText().toString());
        assertTrue(service.isModified(story));
    }

    @Test
    public void backOnAnEmptyNewStoryDiscardsIt() {
        StoryEditActivity activity = open(null);
        long id = activity.getStoryId();
        // Back on a new story with no slides removes it from both StoryService2's cache and
        // StoryService, then finishes the activity.
        activity.onBackPressed();
        idle(200);
        assertNull(StoryService2.getCachedStory(id));
        assertNull(service.findStory(id));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upOnAnEmptyNewStoryDiscardsItAndReturnsToMyStories() {
        StoryEditActivity activity = open(null);
        long id = activity.getStoryId();
        // Up is sent as the android.R.id.home item; the story is discarded and the declared parent
        // is MyStoriesActivity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle(200);
        assertNull(service.findStory(id));
        assertEquals(MyStoriesActivity.class.getName(), NavUtils.getParentActivityName(activity));
    }
    @Test
    public void theMenuOpensTheTextScreenAndPlaysAVideoSlide() throws Exception {
        Story story = storyWithPhotos(2);
        Slide video = story.slides.get(1);
        // Moving the ticket from image to video and typing it Video makes slide 1 a video slide,
        // so its menu is VideoSlideMenuDialogFragment.
        video.video = video.image;
        video.video.mediaType = MediaType.Video;
        video.image = null;
        StoryEditActivity activity = open(story.storyId);
        DynamicGridViewBindable grid = (DynamicGridViewBindable) activity.findViewById(R.id.dynamic_grid);

        grid.performItemClick(null, 0, 0);
        idle(300);
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SLIDE_MENU_DIALOG_FRAGMENT_TAG");
        menu.getView().findViewById(R.id.edit_text_button).performClick();
        ShadowActivity.IntentForResult text = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditSlideTextActivity.class.getName(), text.intent.getComponent().getClassName());
        assertEquals(0, text.intent.getIntExtra("SLIDE_INDEX", -1));
        // The modified flag is cleared first, so the assertion below proves that onActivityResult
        // sets it again. The text is written on the slide directly, as the text screen would write
        // it.
        service.unmarkModified(app, story.storyId);
        story.slides.get(0).text = "Hello";
        activity.onActivityResult(text.requestCode, Activity.RESULT_OK, null);
        assertTrue("the new text is saved", service.isModified(story));

        grid.performItemClick(null, 1, 1);
        idle(300);
        menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SLIDE_MENU_DIALOG_FRAGMENT_TAG");
        assertTrue(menu instanceof VideoSlideMenuDialogFragment);
        menu.getView().findViewById(R.id.play_button).performClick();
        // Nothing under Robolectric resolves the video-viewing intent, so the editor shows this
        // toast.
        assertEquals("No app found to play this video", ShadowToast.getTextOfLatestToast());
    }
    @Test
    public void thePreviewSectionShowsTheStoryDetails() throws Exception {
        Story story = storyWithPhotos(2);
        StoryEditActivity activity = open(story.storyId);
        View preview = activity.findViewById(R.id.expandable_preview);
        // Expanding the preview section adds StoryDetailsFragment into R.id.story_details once the
        // looper has run.
        preview.findViewById(R.id.expandable_switch).performClick();
        idle(500);
        android.support.v4.app.Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.story_details);
        assertTrue(details instanceof com.zaldaro.mystories.StoryDetailsFragment);
    }

    @Test
    public void rotatingAPhotoReplacesTheSlideImage() throws Exception {
        Story story = storyWithPhotos(1);
        Slide slide = story.slides.get(0);
        ImageTranscodingParameters source = new ImageTranscodingParameters();
        source.format = jpeg("photo.jpg");
        // Here the image parameters' format field carries the source file path; they are stored
        // serialized in transcodingData.
        slide.image.transcodingData = BundleUtils.toByteArray(source);
        StoryEditActivity activity = open(story.storyId);
        // Rotating writes a new file whose EXIF orientation is ROTATE_90, stores its path in the
        // slide's parameters, and sets the ticket status to 1.
        menu(activity, 0).getView().findViewById(R.id.rotate_button).performClick();
        File rotated = new File(slide.image.getImageParameters().format);
        assertFalse(rotated.getPath().equals(source.format));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(rotated.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(1, slide.image.status);
    }

    @Test
    public void trimNarrationAndMuteResultsReachTheVideoSlide() throws Exception {
        Story story = storyWithPhotos(1);
        Slide slide = story.slides.get(0);
        File clip = folder.newFile("clip.mp4");
        // Makes a 4 s, 160×120, 10 fps test-pattern clip with ffmpeg. start() throws if ffmpeg is
        // not on the PATH, and a nonzero exit fails the assertion.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-t", "4", clip.getPath()).inheritIO().start().waitFor());
        VideoTranscodingParameters source = new VideoTranscodingParameters();
        // Here the video parameters' codec field carries the clip path, as format does for images.
        source.codec = clip.getPath();
        slide.video = SlideUtils.createTicket(slide, "mp4", MediaType.Video, ServerConfig.createTempFileName(app, ".mp4"), null);
        slide.video.transcodingData = BundleUtils.toByteArray(source);
        StoryEditActivity activity = open(story.storyId);

        menu(activity, 0).getView().findViewById(R.id.trim_button).performClick();
        ShadowActivity.IntentForResult trim = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TrimActivity.class.getName(), trim.intent.getComponent().getClassName());
        // Sends the extras a trim screen returns: slide position 0 as a long, the trimmed flag,
        // and start and end of 1000 and 3000 ms.
        activity.onActivityResult(trim.requestCode, Activity.RESULT_OK, new Intent().putExtra("com.zaldaro.slide_position", 0L)
                .putExtra("com.zaldaro.trimmed", true).putExtra("com.zaldaro.trim_start", 1000).putExtra("com.zaldaro.trim_end", 3000));
        VideoTranscodingParameters trimmed = slide.video.getVideoParameters();
        // The source path is kept, and the asserted width and height fields receive the 1000 and
        // 3000 bounds.
        assertEquals(clip.getPath(), trimmed.codec);
        assertEquals(1000, trimmed.width);
        assertEquals(3000, trimmed.height);

        menu(activity, 0).getView().findViewById(R.id.narration_button).performClick();
        ShadowActivity.IntentForResult sound = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SoundEditActivity.class.getName(), sound.intent.getComponent().getClassName());
        String narration = folder.newFile("narration.3gp").getPath();
        // The sound result adds the narration as an Audio ticket on the slide. Its remove_audio
        // flag sets stripAudio on the video, and the earlier trim end of 3000 stays in place.
        activity.onActivityResult(sound.requestCode, Activity.RESULT_OK, new Intent().putExtra("com.zaldaro.slide_position", 0L)
                .putExtra("com.zaldaro.audio_added", true).putExtra("com.zaldaro.AUDIO_PATH", narration).putExtra("com.zaldaro.audio_media_id", -1L)
                .putExtra("com.zaldaro.remove_audio_changed", true).putExtra("com.zaldaro.remove_audio", true)
                .putExtra("com.zaldaro.trim_start", 1000).putExtra("com.zaldaro.trim_end", 3000));
        assertEquals(MediaType.Audio, slide.audio.mediaType);
        assertEquals(narration, slide.audio.fileName);
        assertTrue(slide.video.getVideoParameters().stripAudio);
        assertEquals(3000, slide.video.getVideoParameters().height);
        assertTrue(service.isModified(story));
    }

    @Test
    public void photosFromAPickerAreFetchedAndAdded() throws Exception {
        String[] photos = new String[2];
        for (int i = 0; i < 2; i++) {
            // Places two JPEGs under the fixture's media/import directory and builds their URLs
            // from the server's base URL and MEDIA_PATH.
            File served = new File(fixture.dataDir, "media/import/" + i + ".jpg");
            served.getParentFile().mkdirs();
            new File(jpeg("import" + i + ".jpg")).renameTo(served);
            photos[i] = fixture.server.baseUrl() + StubServer.MEDIA_PATH + "/import/" + i + ".jpg";
        }
        StoryEditActivity activity = open(null);
        activity.findViewById(R.id.btn_add_vk).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // On an empty story the picker is allowed the full 30 photos.
        assertEquals(30, picker.intent.getIntExtra("org.obdarix.photopicker.max_photos", -1));
        // The picker returns the URL array under "photos"; the editor downloads each one and adds
        // it as a slide.
        activity.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().putExtra("photos", photos));
        Story story = StoryService2.getCachedStory(activity.getStoryId());
        waitUntil(() -> 2 == story.slides.size() && null != story.slides.get(1).image);
        // A non-empty local file for the first slide shows its download completed.
        assertTrue(new File(story.slides.get(0).image.getImageParameters().format).length() > 0);
    }

    @Test
    public void draggingASlideReordersTheStory() throws Exception {
        Story story = storyWithPhotos(3);
        Slide first = story.slides.get(0);
        StoryEditActivity activity = open(story.storyId);
        DynamicGridViewBindable grid = (DynamicGridViewBindable) activity.findViewById(R.id.dynamic_grid);
        // A long click puts the grid into edit mode, where dragging is possible.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertTrue(grid.isEditMode());
        View from = grid.getChildAt(0);
        View to = grid.getChildAt(2);
        // Down at the first cell's centre, then move and up at the third cell's centre, 10 ms
        // apart; releasing ends edit mode.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            View at = 0 == i ? from : to;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], at.getLeft() + at.getWidth() / 2f, at.getTop() + at.getHeight() / 2f, 0));
        }
        assertFalse(grid.isEditMode());
        // The first slide now sits at position 2 with index 2, and the story is marked modified.
        assertTrue(first == story.slides.get(2));
        assertEquals(2L, (long) first.index);
        assertTrue(service.isModified(story));
    }
}
