package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.zaldaro.R;
import com.zaldaro.api.lib.domain.Story;

/**
 * Removes a whole story through StoryService.removeStory (or, for a story never published, from
 * the local caches): after a confirmation when the user deletes it, straight away when an empty
 * story is discarded. The listener hears only of a removal that succeeded.
 */
public class StoryDeleter {

    public interface Listener {
        void onConfirmed();
    }

    private AlertDialog confirmDialog;
    private ProgressDialog progressDialog;

    public void deleteStory(final Activity activity, final Story story, final Listener listener) {
        dismiss(activity);
        confirmDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.editor_delete_story)
                .setMessage(R.string.editor_delete_story_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeStory(activity, story, R.string.editor_deleting_story, listener);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void discardEmptyStory(final Activity activity, final Story story, final Listener listener) {
        dismiss(activity);
        removeStory(activity, story, R.string.editor_discarding_story, listener);
    }

    /**
     * Closes the dialogs this deleter shows. A removal already sent still runs to its end.
     */
    public void dismiss(Activity activity) {
        if (null != confirmDialog) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void removeStory(final Activity activity, Story story, int message, final Listener listener) {
        StoryService service = StoryService.getInstance(activity);

        // A story with a negative id was never published, so the server does not know it: it is
        // removed from the local caches only, as RemoveStoryTask does after the server call.
        if (0 > story.storyId) {
            synchronized (service.stories) {
                service.unmarkModified(activity, story.storyId);
                service.stories.remove(story.storyId);
                StoryService2.removeStory(story.storyId);
                service.saveCache(activity);
            }
            listener.onConfirmed();
            return;
        }

        progressDialog = ProgressDialogs.createProgressDialog(activity, R.string.editor_delete_story, message);
        progressDialog.show();

        service.removeStory(activity, story, new unnamed.Listener() {
            @Override
            public void onCountChanged(String taskId, Long storyId, String reason) {
                dismiss(activity);
                if (null == reason) {
                    listener.onConfirmed();
                } else {
                    Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
