/*
 * Starts the sharing screen with a story and a user passed as byte-array extras, after setting the
 * emulated SIM to ready. Each test clicks one share button and checks what it launches. The e-mail
 * and SMS tests expect the story URL with "?key=" and the privacy key appended, and expect the
 * screen to be finishing after the intent goes out. The share_tumblr test only checks that the
 * screen's web view has JavaScript turned on.
 */
package com.zaldaro.api.lib.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import com.zaldaro.R;
import com.zaldaro.SessionReset;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.ZaldaroUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;

import unnamed.BundleUtils;
import unnamed.StoryService2;

/** Sharing a published story by e-mail and SMS, as ShareHelper opens the screen. */
@RunWith(RobolectricTestRunner.class)
public class SharingActivityTest {

    private SharingActivity activity;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SessionReset.reset(context);
        Story story = new Story();
        story.storyId = 41L;
        story.title = "Trip";
        // This url, followed by "?key=" and privacyKey "k9", is the exact link both the e-mail and
        // the SMS test look for.
        story.url = "http://127.0.0.1/story/abc";
        story.privacyKey = "k9";
        // The story is stored through the service as well as passed as an extra to the screen.
        StoryService2.saveStory(story);
        ZaldaroUser user = new ZaldaroUser();
        user.username = "ann";
        // The SIM state is set before the activity is built; the SMS test expects its button to be
        // VISIBLE under it.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        activity = Robolectric.buildActivity(SharingActivity.class, new Intent(context, SharingActivity.class)
                .putExtra(SharingActivity.STORY_EXTRA, BundleUtils.toByteArray(story))
                .putExtra(SharingActivity.USER_EXTRA, BundleUtils.toByteArray(user))).setup().get();
        // Idling here runs work posted during setup before any test clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emailCarriesTheSharerAndTheStoryLink() throws Exception {
        activity.findViewById(R.id.share_email).performClick();

        Uri mail = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("mailto", mail.getScheme());
        // The scheme-specific part is URL-decoded as UTF-8, so the subject and body can be
        // compared as plain text.
        String text = URLDecoder.decode(mail.getSchemeSpecificPart(), "UTF-8");
        String subject = activity.getString(R.string.email_sharing_subject, "ann");
        // The body must begin with the same subject line followed by two CRLF pairs.
        assertTrue(text, text.startsWith("?subject=" + subject + "&body=" + subject + "\r\n\r\n"));
        assertTrue(text, text.contains("http://127.0.0.1/story/abc?key=k9"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smsCarriesTheStoryLink() {
        View sms = activity.findViewById(R.id.share_sms);
        assertEquals(View.VISIBLE, sms.getVisibility());
        sms.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The SMS intent is matched by its MIME type, and its text travels in the sms_body extra.
        assertEquals("vnd.android-dir/mms-sms", intent.getType());
        assertEquals(activity.getString(R.string.sms_post, "http://127.0.0.1/story/abc?key=k9"), intent.getStringExtra("sms_body"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tumblrLogsInThroughTheScreensWebView() {
        activity.findViewById(R.id.share_tumblr).performClick();
        assertTrue(((WebView) activity.findViewById(R.id.webview)).getSettings().getJavaScriptEnabled());
    }
}
