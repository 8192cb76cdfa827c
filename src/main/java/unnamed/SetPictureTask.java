/*
 * Posts an upload ticket to the current user's profile-picture endpoint with bearer authentication
 * and reports the picture the server returns. The outcome reaches the listener through a
 * SetPictureCallback posted on the service's mainHandler: the picture with a null error on
 * success, or a null picture with a NetworkErrors-derived message when anything throws. Both paths
 * post the callback.
 */
package unnamed;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.okhttp.Headers;
import com.zaldaro.api.lib.domain.UploadTicket;
import com.zaldaro.api.lib.profile.domain.ProfilePicture;
import com.zaldaro.api.lib.profile.domain.ProfilePictureResponse;

import org.obdarix.util.rest.JsonCall;
import org.obdarix.util.rest.i18n.Localizator;

class SetPictureTask extends RequestManager.ScheduledTask {
    final ProfileService service;
    final Context appContext;
    final UploadTicket ticket;
    final StoryService storyService;
    final ProfileService.ProfileListener listener;
    SetPictureTask(ProfileService requestTask, Context requestContext, int requestId,
                      Context appContext, UploadTicket ticket, StoryService storyService,
                      ProfileService.ProfileListener listener) {
        // Qualified super call: the ProfileService instance becomes the enclosing RequestManager
        // of this inner ScheduledTask.
        requestTask.super(requestContext, requestId);
        this.service = requestTask;
        this.appContext = appContext;
        this.ticket = ticket;
        this.storyService = storyService;
        this.listener = listener;
    }
    public void run() {

        ProfilePicture picture = null;
        String errorMessage = null;
        try {
            // Locking on the task prevents overlapping run calls on this instance from posting the
            // ticket at once.
            synchronized (this) {
                JsonCall call = new JsonCall(appContext);
                try {
                    // Same URL as DeletePictureTask; only the method and the ticket body differ,
                    // and the server reply has the same ProfilePictureResponse shape.
                    ProfilePictureResponse response = call.post(
                            service.getBaseUrl() + "users/me/profile/picture",
                            new TypeReference<ProfilePictureResponse>() {}, ticket,
                            new Headers.Builder().add("Authorization",
                                    "Bearer " + storyService.getAccessToken()).build()).result;
                    // Throws from here or from a null response skip the assignment, so picture
                    // stays null on failure.
                    RequestManager.checkMeta(response.meta);
                    picture = response.data;
                } finally {
                    // Runs on both success and failure, before the catch below handles any error.
                    call.reset();
                }
            }
        } catch (Exception e) {
            AnalyticsHelper.logError("SET_PICTURE", e.getMessage(), e);
            // Network failures get a localized message. Other errors keep their raw message, or
            // its text when it has none.
            errorMessage = NetworkErrors.isNetworkError(e) ?
                    Localizator.getMessageFormat(Localizator.Id.network_error) : NetworkErrors.messageOf(e);
        }
        // Posted after the lock is released; errorMessage is null when the post succeeded.
        service.mainHandler.post(new SetPictureCallback(this, picture, errorMessage));
    }
}
