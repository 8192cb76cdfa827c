/*
 * Builds the login screen under Robolectric and checks its layout, the buttons that open the other
 * screens, and the social sign-in buttons up to where each one starts an outside activity or page.
 * Each test resets the session on the application first. start builds the activity through setup
 * into the controller and activity fields, and click presses a view, idles the main looper and
 * returns the next activity the screen started. Every controller a test builds with start is
 * paused, stopped and destroyed before the test ends.
 */
package com.zaldaro.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ViewSwitcher;

import com.zaldaro.R;
import com.zaldaro.SessionReset;
import com.zaldaro.api.lib.sharing.TwitterLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The login screen: its panel and image switcher, the buttons to the other screens, social sign-in up to the SDKs. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Set by start and read by click; a test that calls start twice replaces both fields.
     */
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before each test on the application context, so state reset here does not carry
        // over from one test to the next.
        SessionReset.reset(RuntimeEnvironment.getApplication());
    }

    private void start() {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
    }

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        // Idling lets posted work run before the intent is read; getNextStartedActivity also
        // removes the intent it returns, so each click sees only its own.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsLoginPanelAndImageSwitcher() {
        start();
        assertTrue(activity.findViewById(R.id.login_button).isShown());
        assertTrue(activity.findViewById(R.id.login_edit_text).isShown());
        ViewSwitcher switcher = (ViewSwitcher) activity.findViewById(R.id.switcher);
        // Two children with index 0 shown means the switcher starts on its first view.
        assertEquals(2, switcher.getChildCount());
        assertEquals(0, switcher.getDisplayedChild());
        // the WebView for the social sign-ins is handed to the panel, hidden until used
        assertNotNull(((LoginPanelFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_login_panel)).webView);
        assertEquals(View.GONE, activity.findViewById(R.id.webview).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void registrationAndForgotPasswordButtonsOpenTheirScreens() {
        start();
        assertEquals(RegistrationActivity.class.getName(), click(R.id.registration_button).getComponent().getClassName());
        assertEquals(ForgotPasswordActivity.class.getName(), click(R.id.forgot_password_button).getComponent().getClassName());
        // Each target screen is also built on its own, to check that its send button shows.
        assertTrue(Robolectric.buildActivity(RegistrationActivity.class).setup().get().findViewById(R.id.send_button).isShown());
        assertTrue(Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get().findViewById(R.id.send_button).isShown());
        controller.pause().stop().destroy();
    }

    @Test
    public void socialButtonsReachTheirSdks() {
        start();
        // Facebook: the SDK's own login activity
        assertEquals("com.facebook.LoginActivity", click(R.id.login_facebook_button).getComponent().getClassName());
        // Twitter: the OAuth activity, for a result
        Intent twitter = click(R.id.login_twitter_button);
        assertEquals(TwitterLoginActivity.class.getName(), twitter.getComponent().getClassName());
        // Instagram: its OAuth page in the screen's WebView
        activity.findViewById(R.id.login_instagram_button).performClick();
        // This button starts no activity: it makes the hidden WebView visible and loads an
        // authorization page into it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview).getVisibility());
        assertTrue(shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl()
                .startsWith("https://instagram.com/oauth/authorize/"));
        controller.pause().stop().destroy();
    }

    @Test
    public void vkButtonOnlyWithTheVkAppAndItsFailureLeavesNoProgress() {
        start();
        // With no package of that name installed, the button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.login_vk_button).getVisibility());
        controller.pause().stop().destroy();

        PackageInfo vk = new PackageInfo();
        vk.packageName = "com.vkontakte.android";
        // Registering the package in the shadow package manager is enough for a fresh screen to
        // show the button, so start is called again afterwards.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vk);
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_vk_button).getVisibility());
        activity.findViewById(R.id.login_vk_button).performClick();
        // Right after the click, the latest dialog is the progress dialog the sign-in opens.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // the VK stand-in answers as an unreachable service: access denied
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper has run, the failed sign-in has closed its progress and started no
        // screen.
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.pause().stop().destroy();
    }
}
