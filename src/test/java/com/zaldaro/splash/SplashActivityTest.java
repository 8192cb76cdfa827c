/*
 * Drives the splash screen on Robolectric's paused main looper after clearing any stored session.
 * It advances the clock to just before the splash delay and then past it, checking that nothing
 * starts early and that the splash finishes itself when it hands over. Without a session the next
 * screen is login; with a stored one it is the story list.
 */
package com.zaldaro.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zaldaro.SessionReset;
import com.zaldaro.api.lib.upload.UploadService;
import com.zaldaro.login.LoginActivity;
import com.zaldaro.mystories.MyStoriesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The start: the application starts the upload service, the splash shows, then after its delay the login screen or the user's stories. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        // Clears any session a previous test stored, so the signed-out case really starts signed
        // out.
        SessionReset.reset(RuntimeEnvironment.getApplication());
    }

    private Intent navigate() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing 2900 ms and then 100 ms more pins the delay to more than 2900 ms and at most
        // 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull("nothing opens before the delay", shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("Back from the next screen does not come here", splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void signedOutOpensLogin() {
        // the process start (ZaldaroApplication) has started the upload service
        assertEquals(UploadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), navigate().getComponent().getClassName());
    }

    @Test
    public void storedSessionOpensMyStories() {
        SessionReset.storeSession(RuntimeEnvironment.getApplication(), "token-1", "ann");
        assertEquals(MyStoriesActivity.class.getName(), navigate().getComponent().getClassName());
    }
}
