/*
 * Builds the stories screen over a DrawerFixture seeded with linked-network JSON and drives the
 * drawer's social rows. Row 2 holds the add button, row 3 opens the remove dialog for the seeded
 * network, and row 1 opens the invite dialog. Dialog fragments are looked up by tag, and their
 * entries are read by asking the adapter for new row views, so choose can click an entry by its
 * shown name. Changes that go through the server are polled with DrawerFixture.await, and tearDown
 * stops the fixture whenever a test created one.
 */
package com.zaldaro.api.lib.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldaro.DrawerFixture;
import com.zaldaro.R;
import com.zaldaro.api.lib.domain.SocialNetwork;
import com.zaldaro.mystories.MyStoriesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import unnamed.StoryService;

/** The drawer's social rows: add a network, remove one, invite friends. */
@RunWith(RobolectricTestRunner.class)
public class SocialAccountsTest {

    /**
     * Seed JSON for one linked network; the first test expects its type to be missing from the add
     * dialog's list.
     */
    static final String TWITTER = "{\"type\":\"twitter\",\"identifier\":\"tw-1\",\"full_name\":\"Ann Tweets\"}";

    static final String ADD_DIALOG = "ADD_SOCIAL_ACCOUNT_DIALOG_TAG";

    private DrawerFixture fixture;
    private MyStoriesActivity activity;

    /**
     * The fixture is built before the activity so the activity starts against the seeded networks.
     */
    private void start(String... networks) throws Exception {
        fixture = new DrawerFixture(networks);
        activity = Robolectric.buildActivity(MyStoriesActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (fixture != null)
            fixture.stop();
    }

    private List<SocialNetwork> drawerNetworks() {
        List<SocialNetwork> networks = new ArrayList<SocialNetwork>();
        // Only rows tagged with a SocialNetwork count as linked accounts; header and button rows
        // are skipped.
        for (View row : DrawerFixture.rows(activity))
            if (row.getTag() instanceof SocialNetwork)
                networks.add((SocialNetwork) row.getTag());
        return networks;
    }

    private void clickAdd() {
        // Row 2 holds the add button; the idle lets the resulting dialog or alert appear.
        DrawerFixture.rows(activity).get(2).findViewById(R.id.add_social_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment dialog(String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    private static List<String> rows(DialogFragment dialog) {
        ListView list = (ListView) dialog.getView().findViewById(R.id.list_view);
        List<String> names = new ArrayList<String>();
        // getView with a null convertView builds a new row each time, so names come from the
        // adapter even though the list was never laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name_text_view)).getText().toString());
        return names;
    }

    private static void choose(DialogFragment dialog, String name) {
        ListView list = (ListView) dialog.getView().findViewById(R.id.list_view);
        int i = rows(dialog).indexOf(name);
        assertTrue(name, i >= 0);
        // performItemClick takes the row view, position and id; the position also serves as the id
        // here, and idling runs what the click posts.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addNetworkLinksItOnTheServerAndInTheDrawer() throws Exception {
        start(TWITTER);
        clickAdd();
        DialogFragment dialog = dialog(ADD_DIALOG);
        // twitter is linked and the VK app is not installed
        assertEquals(java.util.Arrays.asList("Facebook", "Instagram", "Tumblr"), rows(dialog));

        choose(dialog, "Instagram");
        // the Instagram sign-in's answer: the account it loaded
        AddSocialFragment social = (AddSocialFragment) dialog.getChildFragmentManager().getFragments().get(0);
        SocialNetwork account = new SocialNetwork();
        account.type = "instagram";
        account.identifier = "ig-7";
        account.fullName = "Ann Grams";
        social.onAccountLoaded(account);

        // Linking goes through the server, so the test polls until the drawer lists two networks,
        // then expects the new one second, with a server id, and gone from the add list.
        DrawerFixture.await("the drawer's new row", () -> drawerNetworks().size() == 2);
        SocialNetwork linked = drawerNetworks().get(1);
        assertEquals("instagram", linked.type);
        assertNotNull("the server's id", linked.networkId);
        assertEquals(java.util.Arrays.asList("Facebook", "Tumblr"), rows(dialog));
    }

    @Test
    public void noMoreNetworksToAdd() throws Exception {
        // With all four networks in the add list already linked, add is expected to show an alert
        // with the no-more-accounts title instead of the dialog.
        start(TWITTER, "{\"type\":\"facebook\",\"identifier\":\"fb-1\"}", "{\"type\":\"instagram\",\"identifier\":\"ig-1\"}",
                "{\"type\":\"tumblr\",\"identifier\":\"tb-1\"}");
        clickAdd();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ADD_DIALOG));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_more_accounts_title), shadowOf(alert).getTitle().toString());
    }

    @Test
    public void removeNetworkUnlinksIt() throws Exception {
        start(TWITTER);
        // The network object is taken before removal so the test can check it keeps its type
        // afterwards.
        SocialNetwork twitter = drawerNetworks().get(0);
        DrawerFixture.click(activity, 3);
        DialogFragment dialog = dialog("REMOVE_SOCIAL_ACCOUNT_DIALOG_TAG");
        choose(dialog, "Remove");

        DrawerFixture.await("the row removed", () -> drawerNetworks().isEmpty());
        assertTrue(StoryService.getInstance(activity).getUser().socialNetworks.isEmpty());
        // isAdded false means choosing Remove also took the dialog off the fragment manager.
        assertFalse("dismissed", dialog.isAdded());
        assertEquals("twitter", twitter.type);
    }

    @Test
    public void removeDialogWorksAfterARotation() throws Exception {
        fixture = new DrawerFixture(TWITTER);
        ActivityController<MyStoriesActivity> controller = Robolectric.buildActivity(MyStoriesActivity.class).setup();
        // The remove dialog is opened, then the activity is recreated as on a rotation; the dialog
        // must be found again under its tag and still unlink the network.
        DrawerFixture.click(controller.get(), 3);
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        choose(dialog("REMOVE_SOCIAL_ACCOUNT_DIALOG_TAG"), "Remove");
        DrawerFixture.await("the network unlinked", () -> StoryService.getInstance(activity).getUser().socialNetworks.isEmpty());
    }

    @Test
    public void inviteByEmailAndSms() throws Exception {
        // Inviting needs no linked networks, so start gets none.
        start();
        DrawerFixture.click(activity, 1);
        DialogFragment dialog = dialog("INVITE_FRIENDS_DIALOG_TAG");
        assertEquals(java.util.Arrays.asList("E-mail", "SMS", "Facebook", "Twitter", "Tumblr"), rows(dialog));

        choose(dialog, "E-mail");
        Uri mail = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("mailto", mail.getScheme());
        // Uri.decode turns the encoded mailto text back into words before it is searched for the
        // invitation line.
        assertTrue(Uri.decode(mail.toString()).contains("Join me, demo, on my favorite new app"));

        choose(dialog, "SMS");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The SMS invite uses an "sms:" URI with no number, and its text goes in sms_body.
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Join me, demo,"));
    }

    @Test
    public void inviteThroughFacebookOpensItsSignInAndVkNeedsItsApp() throws Exception {
        // The package is installed in the shadow package manager before start, so the invite list
        // gains a sixth row at index 5.
        PackageInfo vk = new PackageInfo();
        vk.packageName = "com.vkontakte.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vk);
        start();
        DrawerFixture.click(activity, 1);
        DialogFragment dialog = dialog("INVITE_FRIENDS_DIALOG_TAG");
        assertEquals("VKontakte", rows(dialog).get(5));

        choose(dialog, "Facebook");
        // Choosing that entry is expected to start the sign-in activity, checked only by its class
        // name.
        assertEquals("com.facebook.LoginActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
