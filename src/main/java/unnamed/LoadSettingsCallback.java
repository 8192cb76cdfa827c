/*
 * Delivers one settings load to the task's listener as a posted Runnable, passing the loaded
 * settings or an error message; a null listener means nothing is reported.
 */
package unnamed;

import com.zaldaro.api.lib.profile.domain.ProfileSettings;

class LoadSettingsCallback implements Runnable {
    final LoadSettingsTask task;
    final ProfileSettings settings;
    final String errorMessage;

    LoadSettingsCallback(LoadSettingsTask task, ProfileSettings settings, String errorMessage) {
        this.task = task;
        this.settings = settings;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        if (task.listener != null) {
            task.listener.onSettingsLoaded(task.taskId, settings, errorMessage);
        }
    }
}
