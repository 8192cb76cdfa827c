/*
 * Front end for four profile requests: loading and updating the current user's settings, and
 * deleting or setting the profile picture. Each public method gets the StoryService instance as
 * the source of the access token, builds the matching task with itself as the enclosing
 * RequestManager and a fixed request code, and returns that task's taskId. Results arrive later
 * through ProfileListener, posted on mainHandler and tagged with the same taskId, so callers match
 * replies to their calls by that id.
 */
package unnamed;

import android.content.Context;

import com.zaldaro.api.lib.domain.UploadTicket;
import com.zaldaro.api.lib.profile.domain.ProfilePicture;
import com.zaldaro.api.lib.profile.domain.ProfileSettings;

public class ProfileService extends RequestManager {

    /**
     * Each callback receives the taskId of the request it answers and an error that is null on
     * success; the data argument is null when the request failed before its data was read.
     */
    public interface ProfileListener {
        void onSettingsLoaded(final String taskId, final ProfileSettings settings,
                              final String error);
        void onSettingsUpdated(final String taskId, final ProfileSettings settings,
                               final String error);

        void onPictureResult(final String taskId, final ProfilePicture profilePicture,
                             final String error);
    }

    /**
     * Request codes handed to the task constructors, one per kind of request.
     */
    private static final int LOAD_SETTINGS_REQUEST = 2000;
    private static final int UPDATE_SETTINGS_REQUEST = 2001;
    private static final int DELETE_PICTURE_REQUEST = 2002;
    private static final int SET_PICTURE_REQUEST = 2003;

    public ProfileService() {
        super(ServerConfig.getApiUrl());
    }

    /**
     * Builds a LoadSettingsTask, so the answer arrives in onSettingsLoaded.
     */
    public String submitTask(Context appContext, ProfileListener listener) {
        StoryService storyService = StoryService.getInstance(appContext);
        LoadSettingsTask task = new LoadSettingsTask(this, appContext, LOAD_SETTINGS_REQUEST,
                appContext, storyService, listener);
        return task.taskId;
    }

    /**
     * The given settings become the POST body; the server's returned copy comes back in
     * onSettingsUpdated.
     */
    public String updateSettings(Context appContext, ProfileSettings settings,
                                 ProfileListener listener) {
        StoryService storyService = StoryService.getInstance(appContext);
        UpdateSettingsTask task = new UpdateSettingsTask(this, appContext, UPDATE_SETTINGS_REQUEST,
                appContext, settings, storyService, listener);
        return task.taskId;
    }

    /**
     * Answers through onPictureResult, like setPicture, so callers tell the two apart only by
     * taskId.
     */
    public String deletePicture(Context appContext, ProfileListener listener) {
        StoryService storyService = StoryService.getInstance(appContext);
        DeletePictureTask task = new DeletePictureTask(this, appContext, DELETE_PICTURE_REQUEST,
                appContext, storyService, listener);
        return task.taskId;
    }

    /**
     * The upload ticket is sent as the POST body, and the resulting picture is reported through
     * onPictureResult.
     */
    public String setPicture(Context appContext, UploadTicket ticket, ProfileListener listener) {
        AnalyticsHelper.logEvent("", "set_picture");
        StoryService storyService = StoryService.getInstance(appContext);
        SetPictureTask task = new SetPictureTask(this, appContext, SET_PICTURE_REQUEST, appContext,
                ticket, storyService, listener);
        return task.taskId;
    }
}
