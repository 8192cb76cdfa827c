/*
 * Delivers one settings update to the task's listener as a posted Runnable, passing the server's
 * returned settings or an error message; a null listener means nothing is reported.
 */
package unnamed;

import com.zaldaro.api.lib.profile.domain.ProfileSettings;

class UpdateSettingsCallback implements Runnable {
    final UpdateSettingsTask task;
    final ProfileSettings settings;
    final String errorMessage;

    UpdateSettingsCallback(UpdateSettingsTask task, ProfileSettings settings, String errorMessage) {
        this.task = task;
        this.settings = settings;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        if (task.listener != null) {
            task.listener.onSettingsUpdated(task.taskId, settings, errorMessage);
        }
    }
}
