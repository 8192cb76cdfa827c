/*
 * Delivers the outcome of one profile-picture deletion to the task's listener as a posted
 * Runnable, passing the returned picture or an error message; a null listener means nothing is
 * reported.
 */
package unnamed;

import com.zaldaro.api.lib.profile.domain.ProfilePicture;

class DeletePictureCallback implements Runnable {
    final DeletePictureTask task;
    final ProfilePicture picture;
    final String errorMessage;

    DeletePictureCallback(DeletePictureTask task, ProfilePicture picture, String errorMessage) {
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
