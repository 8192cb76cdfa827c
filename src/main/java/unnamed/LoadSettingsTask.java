/*
 * Loads the current user's profile settings with an authenticated GET and reports them by posting
 * a LoadSettingsCallback on the service's mainHandler. On success the callback carries the
 * response's data with a null error; when anything in the request throws, it carries null settings
 * and a message chosen through NetworkErrors. The callback is posted on both paths.
 */
package unnamed;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.okhttp.Headers;
import com.zaldaro.api.lib.profile.domain.ProfileSettings;
import com.zaldaro.api.lib.profile.domain.ProfileSettingsResponse;

import org.obdarix.util.rest.JsonCall;
import org.obdarix.util.rest.i18n.Localizator;

class LoadSettingsTask extends RequestManager.ScheduledTask {
    final ProfileService service;
    final Context appContext;
    final StoryService storyService;
    final ProfileService.ProfileListener listener;
    LoadSettingsTask(ProfileService requestTask, Context requestContext, int requestId,
                     Context appContext, StoryService storyService,
                     ProfileService.ProfileListener listener) {
        // Qualified super call: the ProfileService instance becomes the enclosing RequestManager
        // of this inner ScheduledTask.
        requestTask.super(requestContext, requestId);
        this.service = requestTask;
        this.appContext = appContext;
        this.storyService = storyService;
        this.listener = listener;
    }
    public void run() {

        ProfileSettings settings = null;
        String errorMessage = null;
        try {
            // Locking on the task keeps overlapping run calls on this instance from sending the
            // request at the same time.
            synchronized (this) {
                JsonCall call = new JsonCall(appContext);
                try {
                    // The bearer token is taken from StoryService when the request is built, so a
                    // token changed after submission is still the one used.
                    ProfileSettingsResponse profileSettingsResponse =
                            call.get(service.getBaseUrl() + "users/me/settings",
                                    new TypeReference<ProfileSettingsResponse>() {},
                                    new Headers.Builder().add("Authorization",
                                            "Bearer " + storyService.getAccessToken()).build()).result;
                    // Any throw here, including a NullPointerException from a null response, skips
                    // the assignment, leaving settings null for the callback.
                    RequestManager.checkMeta(profileSettingsResponse.meta);
                    settings = profileSettingsResponse.data;
                } finally {
                    // Resets the call whether the GET succeeded or threw, before the catch below
                    // runs.
                    call.reset();
                }
            }
        } catch (Exception e) {
            AnalyticsHelper.logError("LOAD_SETTINGS", e.getMessage(), e);
            // Network failures get a localized message. Other errors pass their raw exception
            // message, or its text when it has none.
            errorMessage = NetworkErrors.isNetworkError(e) ?
                    Localizator.getMessageFormat(Localizator.Id.network_error) : NetworkErrors.messageOf(e);
        }
        // Posted outside the lock, so the listener runs on the handler's thread after this task
        // has released it.
        service.mainHandler.post(new LoadSettingsCallback(this, settings, errorMessage));
    }
}
