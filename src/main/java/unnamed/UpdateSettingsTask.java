/*
 * Sends the given profile settings to the server with an authenticated POST and reports the
 * settings the server returns by posting an UpdateSettingsCallback on the service's mainHandler.
 * The listener receives the response's data, not the input object, so any changes the server makes
 * are visible to it. On any exception the returned settings stay null and a NetworkErrors-derived
 * message is passed instead; the callback is posted either way.
 */
package unnamed;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.okhttp.Headers;
import com.zaldaro.api.lib.profile.domain.ProfileSettings;
import com.zaldaro.api.lib.profile.domain.ProfileSettingsResponse;

import org.obdarix.util.rest.JsonCall;
import org.obdarix.util.rest.i18n.Localizator;

class UpdateSettingsTask extends RequestManager.ScheduledTask {
    final ProfileService service;
    final Context appContext;
    final ProfileSettings settings;
    final StoryService storyService;
    final ProfileService.ProfileListener listener;
    UpdateSettingsTask(ProfileService requestTask, Context requestContext, int requestId,
                       Context appContext, ProfileSettings settings, StoryService storyService,
                       ProfileService.ProfileListener listener) {
        // Qualified super call: the ProfileService instance becomes the enclosing RequestManager
        // of this inner ScheduledTask.
        requestTask.super(requestContext, requestId);
        this.service = requestTask;
        this.appContext = appContext;
        this.settings = settings;
        this.storyService = storyService;
        this.listener = listener;
    }
    public void run() {

        ProfileSettings updatedSettings = null;
        String errorMessage = null;
        try {
            // Locking on the task prevents overlapping run calls on this instance from posting the
            // settings at once.
            synchronized (this) {
                JsonCall call = new JsonCall(appContext);
                try {
                    // The input settings are the POST body; the reply is read into
                    // updatedSettings, separate from the input, so this.settings stays as
                    // submitted.
                    ProfileSettingsResponse profileSettingsResponse =
                            call.post(service.getBaseUrl() + "users/me/settings",
                                    new TypeReference<ProfileSettingsResponse>() {}, settings,
                                    new Headers.Builder().add("Authorization",
                                            "Bearer " + storyService.getAccessToken()).build()).result;
                    // A throw here, or a null response, skips the assignment, so the listener gets
                    // null settings with the error.
                    RequestManager.checkMeta(profileSettingsResponse.meta);
                    updatedSettings = profileSettingsResponse.data;
                } finally {
                    // Runs whether the POST succeeded or threw, before the catch below handles any
                    // error.
                    call.reset();
                }
            }
        } catch (Exception e) {
            AnalyticsHelper.logError("LOAD_SETTINGS", e.getMessage(), e);
            // Network failures map to a localized message. Other errors pass their raw message,
            // or its text when it has none.
            errorMessage = NetworkErrors.isNetworkError(e) ?
                    Localizator.getMessageFormat(Localizator.Id.network_error) : NetworkErrors.messageOf(e);
        }
        // Posted outside the lock; errorMessage is null on success and updatedSettings holds the
        // server's copy.
        service.mainHandler.post(new UpdateSettingsCallback(this, updatedSettings, errorMessage));
    }
}
