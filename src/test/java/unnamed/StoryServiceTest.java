/*
 * Checks that StoryService keeps its session across starts in the default SharedPreferences, and
 * that logout ends it there. It also checks RequestManager.checkMeta, the check on a response's
 * meta object. The session test stores a session, lets getInstance restore it, writes it back with
 * saveSession, and resets. It then restores the token and user entries by hand and expects a fresh
 * instance to restore the same token and user.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaldaro.SessionReset;
import com.zaldaro.api.lib.domain.Meta;
import com.zaldaro.api.lib.model.MetaException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The session StoryService keeps across starts, and the meta check every service call makes.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryServiceTest {

    @Test
    public void sessionIsSavedRestoredAndEndedByLogout() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SessionReset.reset(context);
        SessionReset.storeSession(context, "tok", "ann");
        // After SessionReset stores a session, getInstance is expected to come back signed in,
        // which randomKey reports as true.
        StoryService restored = StoryService.getInstance(context);
        assertTrue(restored.randomKey());
        assertEquals("ann", restored.getUser().username);

        // Preferences are cleared first, so whatever saveSession writes is the only session data
        // present.
        prefs.edit().clear().commit();
        restored.saveSession(context);
        String token = prefs.getString("com.zaldaro.ACCESS_TOKEN", null);
        String user = prefs.getString("com.zaldaro.USER", null);
        SessionReset.reset(context);
        // Only the two saved entries are put back after the reset, which shows they alone are
        // enough to restore the session.
        prefs.edit().putString("com.zaldaro.ACCESS_TOKEN", token).putString("com.zaldaro.USER", user).commit();
        StoryService again = StoryService.getInstance(context);
        assertEquals("tok", again.getAccessToken());
        assertEquals("ann", again.getUser().username);

        // logout is expected to clear both the in-memory session, shown by randomKey false, and
        // the stored token.
        again.logout(context);
        assertFalse(again.randomKey());
        assertNull(prefs.getString("com.zaldaro.ACCESS_TOKEN", null));
    }

    @Test
    public void metaPassesWhenMissingOrCode200AndOtherwiseThrows() throws Exception {
        Meta meta = new Meta();
        // Both a null meta and code "200" pass without throwing.
        RequestManager.checkMeta(null);
        meta.code = "200";
        RequestManager.checkMeta(meta);
        meta.code = "103.4";
        meta.errorMessage = "not linked";
        try {
            RequestManager.checkMeta(meta);
            fail();
        } catch (MetaException e) {
            // The exception message joins the code and the error message, for example "API error:
            // 103.4, not linked".
            assertEquals("API error: 103.4, not linked", e.getMessage());
        }
    }
}
