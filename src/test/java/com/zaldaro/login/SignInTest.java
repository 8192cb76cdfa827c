/*
 * Drives sign-in, registration, password reset and the first social sign-in of an unlinked account
 * through the app's screens, against a StubServer started for each test in a temporary folder.
 * setUp seeds the server, puts its address in the zaldaro.server system property and resets the
 * session; tearDown clears the property and stops the server. The requests finish off the main
 * thread, so tests wait with DrawerFixture.await for a started screen, a closed dialog or a toast,
 * then check the stored access token and the user StoryService holds. notLinkedChoice hands a
 * ready social account straight to the login panel to reach the choice dialog without any outside
 * service.
 */
package com.zaldaro.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.zaldaro.DrawerFixture;
import com.zaldaro.R;
import com.zaldaro.SessionReset;
import com.zaldaro.api.lib.domain.SocialNetwork;
import com.zaldaro.api.lib.login.SocialLoginDialogFragment;
import com.zaldaro.api.lib.login.SocialRegisterDialogFragment;
import com.zaldaro.mystories.MyStoriesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import stubserver.StubServer;
import unnamed.StoryService;

/** Sign in, register, reset password and a social sign-in not linked yet, through the screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Holds the server's files; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;

    private ActivityController<LoginActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Started on this test's own folder, so no data is shared between tests.
        server = StubServer.start(folder.getRoot());
        // The seeded account is the one that SEED_USERNAME, SEED_EMAIL and SEED_PASSWORD sign in
        // to in the tests below.
        server.seed();
        // Set before any screen is built, and cleared in tearDown before the server stops.
        System.setProperty("zaldaro.server", server.baseUrl());
        SessionReset.reset(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Cleared first so no later test is left with this server's address.
        System.clearProperty("zaldaro.server");
        server.stop();
    }

    private static Intent awaitStarted(final Activity activity) throws Exception {
        // A one-element array lets the lambda store what it found, since a lambda cannot assign a
        // captured local.
        final Intent[] next = new Intent[1];
        // Each poll removes one started intent, so the first non-null one is kept and returned.
        DrawerFixture.await("the next screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String storedToken() {
        // Reads the access token from the default shared preferences; null means no sign-in stored
        // one.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("com.zaldaro.ACCESS_TOKEN", null);
    }

    private LoginActivity login(String name, String password) {
        // A fresh screen for each call; the click only starts the request and returns without
        // waiting for it.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.login_edit_text, name);
        type(activity, R.id.password_edit_text, password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void signInWithUsernameOrEmailOpensMyStories() throws Exception {
        LoginActivity activity = login(StubServer.SEED_USERNAME, StubServer.SEED_PASSWORD);
        assertEquals(MyStoriesActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNotNull(storedToken());
        // The user cached by StoryService must be the one just signed in.
        assertEquals(StubServer.SEED_USERNAME, StoryService.getInstance(activity).getUser().username);

        // The reset between attempts makes the second sign-in, by email, start with nothing
        // stored.
        SessionReset.reset(activity);
        activity = login(StubServer.SEED_EMAIL, StubServer.SEED_PASSWORD);
        assertEquals(MyStoriesActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOrEmptyFieldsStayOnLogin() throws Exception {
        // Two failing cases share one body: a wrong password for the seeded user, and both fields
        // left empty.
        for (String[] attempt : new String[][] {{StubServer.SEED_USERNAME, "wrong"}, {"", ""}}) {
            final LoginActivity activity = login(attempt[0], attempt[1]);
            // Both cases open a progress dialog first; the test waits for it to close before
            // checking that nothing was started or stored.
            final Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            DrawerFixture.await("the progress to close", () -> !progress.isShowing());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(activity.isFinishing());
            // Still null, since setUp reset the session and neither attempt succeeded.
            assertNull(storedToken());
        }
    }

    @Test
    public void registerOpensMyStoriesOrShowsTheServersError() throws Exception {
        // A username not yet taken, so the server accepts it and the screen moves on to MyStories
        // with a token stored.
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(activity, R.id.email_edit_text, "ann@example.com");
        type(activity, R.id.login_edit_text, "ann");
        type(activity, R.id.password_edit_text, "ann-pass");
        activity.findViewById(R.id.send_button).performClick();
        assertEquals(MyStoriesActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
        assertNotNull(storedToken());

        SessionReset.reset(activity);
        // Reuses the same username with another email; the server's refusal reaches the user as a
        // toast with its text, and no screen starts.
        final RegistrationActivity again = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(again, R.id.email_edit_text, "other@example.com");
        type(again, R.id.login_edit_text, "ann");
        type(again, R.id.password_edit_text, "x");
        again.findViewById(R.id.send_button).performClick();
        DrawerFixture.await("a toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("The username ann is taken", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void resetPasswordSaysSentOrShowsTheError() throws Exception {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(activity, R.id.email_edit_text, StubServer.SEED_EMAIL);
        activity.findViewById(R.id.send_button).performClick();
        // Polls until the latest dialog is a showing AlertDialog, then compares its message with
        // the password_reset_sent text.
        DrawerFixture.await("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.password_reset_sent),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // The same screen is reused with an address the seed does not hold.
        type(activity, R.id.email_edit_text, "nobody@example.com");
        activity.findViewById(R.id.send_button).performClick();
        DrawerFixture.await("a toast", () -> ShadowToast.getLatestToast() != null);
        // The toast is the error string, a colon and a space, then the detail, so only that prefix
        // is fixed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.password_reset_error) + ": "));
    }

    private LoginPanelFragment panel(LoginActivity activity) {
        // Found by its layout id; its child fragment manager holds the social account dialogs.
        return (LoginPanelFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_login_panel);
    }

    /** An Instagram account as BaseFragmentSocial builds it once Instagram has answered. */
    private static SocialNetwork instagram() {
        // The type string comes from the enum's toString, the same lower-case value checked on the
        // linked user in notLinkedSocialAccountLinksToAnExistingUser.
        SocialNetwork network = new SocialNetwork();
        network.type = SocialNetwork.Type.instagram.toString();
        network.identifier = "ig-4711";
        network.screenName = "ann.ig";
        network.fullName = "Ann";
        network.profileImageUrl = "http://127.0.0.1/ann.png";
        network.accessToken = "ig-token";
        return network;
    }

    /** The social sign-in of an account no user holds: the choice dialog, then the chosen button. */
    private LoginActivity notLinkedChoice(int button) throws Exception {
        // Kept in the screen field so the restore test can save and destroy this same activity.
        screen = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity activity = screen.get();
        // Calling onAccountLoaded directly skips the outside sign-in; the panel then shows the
        // authorize-or-register prompt awaited below.
        panel(activity).onAccountLoaded(instagram());
        // Matches on the message text, so the wait does not stop at some other dialog shown first.
        DrawerFixture.await("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() != null
                && activity.getString(R.string.prompt_authorize_or_register_user).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling commits the dialog fragment the chosen button opens, so the caller can find it by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void notLinkedSocialAccountCreatesANewUser() throws Exception {
        // The negative button leads to the register dialog, where a new email, a username and
        // matching passwords create a user.
        LoginActivity activity = notLinkedChoice(DialogInterface.BUTTON_NEGATIVE);
        // Both choices use the tag SOCIAL_REGISTER_DIALOG; the cast shows which fragment class
        // each button opens.
        SocialRegisterDialogFragment dialog = (SocialRegisterDialogFragment) panel(activity).getChildFragmentManager().findFragmentByTag("SOCIAL_REGISTER_DIALOG");
        Dialog d = dialog.getDialog();
        ((EditText) d.findViewById(R.id.email)).setText("ig@example.com");
        ((EditText) d.findViewById(R.id.username)).setText("annig");
        ((EditText) d.findViewById(R.id.password)).setText("pw");
        ((EditText) d.findViewById(R.id.password_confirm)).setText("pw");
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MyStoriesActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
        // The new user carries the typed username, not the social account's screen name.
        assertEquals("annig", StoryService.getInstance(activity).getUser().username);
    }

    @Test
    public void notLinkedSocialAccountLinksToAnExistingUser() throws Exception {
        // The positive button leads to the login dialog, where the seeded credentials link the
        // social account to that existing user.
        LoginActivity activity = notLinkedChoice(DialogInterface.BUTTON_POSITIVE);
        SocialLoginDialogFragment dialog = (SocialLoginDialogFragment) panel(activity).getChildFragmentManager().findFragmentByTag("SOCIAL_REGISTER_DIALOG");
        Dialog d = dialog.getDialog();
        ((EditText) d.findViewById(R.id.username)).setText(StubServer.SEED_USERNAME);
        ((EditText) d.findViewById(R.id.password)).setText(StubServer.SEED_PASSWORD);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MyStoriesActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
        // The user's first linked network is the one just signed in with.
        assertEquals("instagram", StoryService.getInstance(activity).getUser().socialNetworks.get(0).type);
    }

    @Test
    public void accountDialogsRestoredWithoutTheScreensAnswerClose() throws Exception {
        // Both choice buttons are checked, each on a freshly built screen.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            assertNotNull(panel(notLinkedChoice(button)).getChildFragmentManager().findFragmentByTag("SOCIAL_REGISTER_DIALOG"));
            // the process was gone while the dialog showed, and the system brings the screen back
            Bundle state = new Bundle();
            // Saving state and then destroying the activity acts as the process being killed while
            // the dialog is open.
            screen.saveInstanceState(state).pause().stop().destroy();
            // The screen is rebuilt from the saved bundle through create, start, restore, resume
            // and visible, so the panel recreates its child fragments from that state.
            final LoginActivity restored = Robolectric.buildActivity(LoginActivity.class)
                    .create(state).start().restoreInstanceState(state).resume().visible().get();
            shadowOf(Looper.getMainLooper()).idle();
            // After the looper has run, nothing is left under the tag: the restored dialog closed
            // itself rather than staying open.
            assertNull(panel(restored).getChildFragmentManager().findFragmentByTag("SOCIAL_REGISTER_DIALOG"));
        }
    }
}
