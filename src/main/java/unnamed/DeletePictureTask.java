/*
 * Sends an authenticated DELETE for the current user's profile picture and hands the outcome to
 * the listener by posting a DeletePictureCallback on the service's mainHandler. The result is the
 * picture from the response's data or, when anything throws, a message chosen through
 * NetworkErrors. The callback is posted after success and after a caught failure alike.
 */
package unnamed;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.okhttp.Headers;
import com.zaldaro.api.lib.profile.domain.ProfilePicture;
import com.zaldaro.api.lib.profile.domain.ProfilePictureResponse;

import org.obdarix.util.rest.JsonCall;
import org.obdarix.util.rest.i18n.Localizator;

class DeletePictureTask extends RequestManager.ScheduledTask {
    final ProfileService service;
    final Context appContext;
    final StoryService storyService;
    final ProfileService.ProfileListener listener;
    DeletePictureTask(ProfileService requestTask, Context requestContext, int requestId,
                      Context appContext, StoryService storyService,
                      ProfileService.ProfileListener listener) {
        // ScheduledTask is an inner class of RequestManager, so this qualified super call makes
        // the ProfileService its enclosing instance.
        requestTask.super(requestContext, requestId);
        this.service = requestTask;
        this.appContext = appContext;
        this.storyService = storyService;
        this.listener = listener;
    }
    public void run() {

        ProfilePicture picture = null;
        String errorMessage = null;
        try {
            // Locking on the task stops two overlapping run calls on the same instance from
            // running the request at once.
            synchronized (this) {
                JsonCall call = new JsonCall(appContext);
                try {
                    // The DELETE carries no body, and the access token is read from StoryService
                    // at call time rather than when the task was built.
                    ProfilePictureResponse response = call.delete(
                            service.getBaseUrl() + "users/me/profile/picture",
                            new TypeReference<ProfilePictureResponse>() {}, null,
                            new Headers.Builder().add("Authorization",
                                    "Bearer " + storyService.getAccessToken()).build()).result;
                    // A throw here, or a null response causing a NullPointerException on meta,
                    // skips the assignment below, so picture stays null.
                    RequestManager.checkMeta(response.meta);
                    picture = response.data;
                } finally {
                    // Runs even when the request throws, so reset happens before the catch below
                    // handles the error.
                    call.reset();
                }
            }
        } catch (Exception e) {
            AnalyticsHelper.logError("DELETE_PICTURE", e.getMessage(), e);
            // Network failures get a localized message. Other errors keep their raw message, or
            // its text when it has none.
            errorMessage = NetworkErrors.isNetworkError(e) ?
                    Localizator.getMessageFormat(Localizator.Id.network_error) : NetworkErrors.messageOf(e);
        }
        // Posted outside the lock once the outcome is known; errorMessage is null on success.
        service.mainHandler.post(new DeletePictureCallback(this, picture, errorMessage));
    }
}
