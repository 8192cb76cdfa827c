/*
 * Robolectric tests of the drawer in MyStoriesActivity. Each test makes a DrawerFixture, with
 * linked social networks given as JSON where needed, builds the activity, drives drawer rows and
 * list dialogs through the static helpers, then checks started intents, the StoryService user,
 * preferences and toasts. Helpers find rows by tag rather than by fixed position. After each click
 * the main looper is idled so posted work runs; results that come later are checked through
 * DrawerFixture.await. tearDown stops the fixture after every test.
 */
package com.zaldaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zaldaro.api.lib.base.dialogs.PreviewOptionsListDialogFragment;
import com.zaldaro.api.lib.upload.view.JobsView;
import com.zaldaro.login.LoginActivity;
import com.zaldaro.mediagalery.activity.MediaGalleryActivity;
import com.zaldaro.mediagalery.content.Content;
import com.zaldaro.mediagalery.content.PhotoContent;
import com.zaldaro.mystories.MyStoriesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;
import unnamed.StoryService;

/** The drawer of the signed-in screen: its rows, log out, the profile picture, preview options and the about rows. */
@RunWith(RobolectricTestRunner.class)
public class BaseDrawerActivityTest {

    /**
     * A linked network in JSON; socialPictureBecomesProfilePicture adds a profile_image_url field
     * to it by replacing the closing brace.
     */
    static final String TWITTER = "{\"type\":\"twitter\",\"identifier\":\"tw-1\",\"full_name\":\"Ann Tweets\",\"screen_name\":\"ann\"}";

    private DrawerFixture fixture;
    private MyStoriesActivity activity;

    /**
     * The fixture must exist before the activity is built; tests that need more setup first create
     * the fixture themselves and build the activity after it.
     */
    private void start(String... networks) throws Exception {
        fixture = new DrawerFixture(networks);
        activity = Robolectric.buildActivity(MyStoriesActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Null when a test failed before creating its fixture.
        if (fixture != null)
            fixture.stop();
    }

    /**
     * Each row is built through the adapter with no view to reuse, and the list index equals the
     * adapter position, so indexOf on this list gives a clickable position.
     */
    static List<Object> rowTags(BaseDrawerActivity activity) {
        List<Object> tags = new ArrayList<Object>();
        for (int i = 0; i < activity.drawerAdapter.getCount(); i++)
            tags.add(row(activity, i).getTag());
        return tags;
    }

    static View row(BaseDrawerActivity activity, int position) {
        return activity.drawerAdapter.getView(position, null, activity.drawerList);
    }

    static void clickRow(BaseDrawerActivity activity, Object tag) {
        int position = rowTags(activity).indexOf(tag);
        // A missing tag fails here with the tag in the message instead of clicking position -1.
        assertTrue("row " + tag, position >= 0);
        // The position doubles as the item id. Idling the main looper afterwards lets posted work,
        // such as showing a dialog, finish before the test looks for it.
        activity.drawerList.performItemClick(row(activity, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of a shown list dialog whose text is the given one. */
    static void chooseInDialog(BaseDrawerActivity activity, String dialogTag, String text) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogTag);
        assertNotNull(dialogTag, dialog);
        // Rows are matched on the text of name_text_view; the first matching row is clicked.
        ListView list = (ListView) dialog.getView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.name_text_view)).getText().toString().equals(text)) {
                list.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row's text matched.
        throw new AssertionError("no row " + text + " in " + dialogTag);
    }

    private String picture() {
        // Null while the user has no profile picture.
        return StoryService.getInstance(activity).getUser().profilePicture;
    }

    @Test
    public void drawerShowsProfileHeaderAndRows() throws Exception {
        // With one linked network the rows are: profile header at 0, invite at 1, the networks
        // header at 2, the network at 3, then ten fixed rows from 4, so aboutTag lands at 10.
        start(TWITTER);
        List<Object> tags = rowTags(activity);
        assertEquals(BaseDrawerActivity.profileHeaderTag, tags.get(0));
        assertEquals(BaseDrawerActivity.inviteFriendsTag, tags.get(1));
        assertEquals(BaseDrawerActivity.socialNetworksHeaderTag, tags.get(2));
        assertEquals("twitter", ((com.zaldaro.api.lib.domain.SocialNetwork) tags.get(3)).type);
        assertEquals(java.util.Arrays.asList(BaseDrawerActivity.toolsTag, BaseDrawerActivity.jobsTag,
                BaseDrawerActivity.settingsTag, BaseDrawerActivity.editPictureTag, BaseDrawerActivity.useSocialPictureTag,
                BaseDrawerActivity.previewOptionsTag, BaseDrawerActivity.aboutTag, BaseDrawerActivity.contactZaldaroTag,
                BaseDrawerActivity.supportTag, BaseDrawerActivity.termsOfUseTag), tags.subList(4, tags.size()));

        View header = row(activity, 0);
        assertEquals(StubServer.SEED_USERNAME, ((TextView) header.findViewById(R.id.username_text_view)).getText().toString());
        // With no picture set, the header shows the default user icon resource.
        assertEquals(R.drawable.icn_user_icon, shadowOf(((android.widget.ImageView) header.findViewById(R.id.user_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("Ann Tweets", ((TextView) row(activity, 3).findViewById(R.id.username_text_view)).getText().toString());
        // Row 10 is the about row, which carries the version name.
        assertEquals(activity.getString(R.string.versionName), ((TextView) row(activity, 10).findViewById(R.id.version_button)).getText().toString());
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        start();
        // Log out is a button inside the header row, not a row of its own; its confirmation dialog
        // is answered with the platform's yes text.
        row(activity, 0).findViewById(R.id.logout_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chooseInDialog(activity, BaseDrawerActivity.logoutDialogTag, activity.getString(android.R.string.yes));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK makes the login screen replace the whole task; the access token must also be
        // gone from StoryService and from preferences.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(StoryService.getInstance(activity).getAccessToken());
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).contains("com.zaldaro.ACCESS_TOKEN"));
    }

    @Test
    public void pickedPhotoBecomesProfilePicture() throws Exception {
        start();
        clickRow(activity, BaseDrawerActivity.editPictureTag);
        chooseInDialog(activity, BaseDrawerActivity.editPictureDialogTag, activity.getString(R.string.select_existing));

        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery is opened for a result, limited to one item and to photos only.
        assertEquals(1, gallery.getIntExtra("MAX_SLIDES", 0));
        assertTrue(gallery.getBooleanExtra("PHOTOS_ONLY", false));

        PhotoContent photo = new PhotoContent();
        // Only the file path of the chosen content is set, and it must point at a readable photo;
        // the result returns it under CONTENT.
        photo.data = DrawerFixture.writePhoto(new File(Files.createTempDirectory("gallery").toFile(), "photo.jpg")).getPath();
        ArrayList<Content> chosen = new ArrayList<Content>();
        chosen.add(photo);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("CONTENT", chosen));

        // The picture stays null until the upload is done, so the check waits for it.
        DrawerFixture.await("the new picture", () -> picture() != null);
        // The stored picture is a media URL on the fixture's server ending in .mini.jpg, not the
        // local file path.
        assertTrue(picture(), picture().startsWith(fixture.server.baseUrl() + StubServer.MEDIA_PATH + "/"));
        assertTrue(picture().endsWith(".mini.jpg"));
        // the drawer's header loads the new avatar from the server
        View header = row(activity, 0);
        // The header is taken to have loaded the avatar once its ImageView uses CENTER_CROP.
        DrawerFixture.await("the avatar", () -> ((android.widget.ImageView) header.findViewById(R.id.user_icon)).getScaleType() == android.widget.ImageView.ScaleType.CENTER_CROP);
    }

    @Test
    public void cameraPhotoBecomesProfilePicture() throws Exception {
        start();
        // The camera feature is turned on before the edit dialog is opened.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        clickRow(activity, BaseDrawerActivity.editPictureTag);
        chooseInDialog(activity, BaseDrawerActivity.editPictureDialogTag, activity.getString(R.string.capture_new));

        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes a photo to the EXTRA_OUTPUT path the activity passed, then returns
        // RESULT_OK with no data intent, so the picture comes from that file alone.
        DrawerFixture.writePhoto(new File(output.getPath()));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        DrawerFixture.await("the new picture", () -> picture() != null);
        assertTrue(picture().endsWith(".mini.jpg"));
    }

    @Test
    public void uploadFailureKeepsThePicture() throws Exception {
        start();
        clickRow(activity, BaseDrawerActivity.editPictureTag);
        chooseInDialog(activity, BaseDrawerActivity.editPictureDialogTag, activity.getString(R.string.select_existing));
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        PhotoContent gone = new PhotoContent();
        // This file is never written, so the upload of it fails.
        gone.data = new File(Files.createTempDirectory("gallery").toFile(), "gone.jpg").getPath();
        ArrayList<Content> chosen = new ArrayList<Content>();
        chosen.add(gone);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("CONTENT", chosen));

        DrawerFixture.await("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(picture());
        // A failed upload shows a toast, leaves the picture unset and hides the progress dialog.
        assertFalse("progress hidden", ((BaseDrawerActivity) activity).progressDialog.isShowing());
    }

    @Test
    public void socialPictureBecomesProfilePicture() throws Exception {
        fixture = new DrawerFixture();
        // the network's picture is a file on the stand-in's media host
        String url = fixture.serve("avatar.jpg", DrawerFixture.writePhoto(new File(Files.createTempDirectory("avatar").toFile(), "a.jpg")));
        // The picture URL is served by the fixture, so the later upload of it can fetch the file.
        fixture.link(TWITTER.replace("}", ",\"profile_image_url\":\"" + url + "\"}"));
        activity = Robolectric.buildActivity(MyStoriesActivity.class).setup().get();

        clickRow(activity, BaseDrawerActivity.useSocialPictureTag);
        chooseInDialog(activity, BaseDrawerActivity.useSocialPictureDialogTag, "Twitter");
        // The network's URL becomes the picture at once and is then replaced by the uploaded copy.
        assertEquals("shown at once", url, picture());

        DrawerFixture.await("the uploaded picture", () -> picture().endsWith(".mini.jpg"));
    }

    @Test
    public void socialPictureListIsEmptyWithoutNetworks() throws Exception {
        start();
        clickRow(activity, BaseDrawerActivity.useSocialPictureTag);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BaseDrawerActivity.useSocialPictureDialogTag);
        // With no linked networks the dialog still opens, with an empty list.
        assertEquals(0, ((ListView) dialog.getView().findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void removePictureClearsIt() throws Exception {
        fixture = new DrawerFixture();
        // The picture is set on the fixture's user before the activity is built, so the drawer
        // starts with an avatar to remove.
        StoryService.getInstance(fixture.context).getUser().profilePicture =
                fixture.serve("avatar.jpg", DrawerFixture.writePhoto(new File(Files.createTempDirectory("avatar").toFile(), "a.jpg")));
        activity = Robolectric.buildActivity(MyStoriesActivity.class).setup().get();
        clickRow(activity, BaseDrawerActivity.editPictureTag);
        chooseInDialog(activity, BaseDrawerActivity.editPictureDialogTag, activity.getString(R.string.Remove));

        // the drawer reloads with the default icon once the server has removed it
        DrawerFixture.await("the default icon", () -> R.drawable.icn_user_icon == shadowOf(
                ((android.widget.ImageView) row(activity, 0).findViewById(R.id.user_icon)).getDrawable()).getCreatedFromResId());
        // After Remove the user has no picture at all, not an empty one.
        assertNull(picture());
    }

    @Test
    public void previewOptionIsStoredAndReadBack() throws Exception {
        start();
        // Slide show is the stored preview option before any choice is made.
        assertTrue(PreviewOptionsListDialogFragment.isSlideShowSelected(activity));
        clickRow(activity, BaseDrawerActivity.previewOptionsTag);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BaseDrawerActivity.previewOptionsDialogTag);
        // mix is a row holding a radio button; clicking the row stores the choice.
        dialog.getView().findViewById(R.id.mix).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreviewOptionsListDialogFragment.isMixSelected(activity));

        // The dialog is reopened to check that it reads the stored choice back and checks only
        // mix.
        clickRow(activity, BaseDrawerActivity.previewOptionsTag);
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BaseDrawerActivity.previewOptionsDialogTag);
        assertTrue(((RadioButton) dialog.getView().findViewById(R.id.mix).findViewById(R.id.radio_button)).isChecked());
        assertFalse(((RadioButton) dialog.getView().findViewById(R.id.local_slide_show).findViewById(R.id.radio_button)).isChecked());
    }

    @Test
    public void jobsContactSupportAndTermsRows() throws Exception {
        start();
        clickRow(activity, BaseDrawerActivity.jobsTag);
        // The jobs row starts JobsView.
        assertEquals(JobsView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        clickRow(activity, BaseDrawerActivity.contactZaldaroTag);
        Uri mail = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("mailto", mail.getScheme());
        // The mail URI ends with an encoded to parameter, and its body carries the seeded
        // username.
        assertTrue(mail.toString().endsWith("&to=feedback%40company.example"));
        assertTrue(Uri.decode(mail.toString()).contains("UserName: " + StubServer.SEED_USERNAME));

        clickRow(activity, BaseDrawerActivity.supportTag);
        // The support and terms rows each open a web address.
        assertEquals("http://m.company.example/support/", shadowOf(activity).getNextStartedActivity().getDataString());
        clickRow(activity, BaseDrawerActivity.termsOfUseTag);
        assertEquals("http://m.company.example/tos/", shadowOf(activity).getNextStartedActivity().getDataString());

        // no mail application
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, an intent no activity can handle is not started, so the contact
        // row starts nothing when no mail application is installed.
        clickRow(activity, BaseDrawerActivity.contactZaldaroTag);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
