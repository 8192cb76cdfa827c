/*
 * Delivers one set-picture result to the task's listener as a posted Runnable, passing the new
 * picture or an error message; a null listener means nothing is reported.
 */
package unnamed;

import com.zaldaro.api.lib.profile.domain.ProfilePicture;

class SetPictureCallback implements Runnable {
    final SetPictureTask task;
    final ProfilePicture picture;
    final String errorMessage;

    SetPictureCallback(SetPictureTask task, ProfilePicture picture, String errorMessage) {
        this.task = task;
        this.picture = picture;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        if (task.listener != null) {
            task.listener.onPictureResult(task.taskId, picture, errorMessage);
        }
    }
}
