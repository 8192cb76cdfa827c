package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.sharing.SharingActivity;
import com.zaldaro.storyedit.PublishStoryActivity;

/**
 * Shares a story from the editor. A story that was never published, or was changed since, goes
 * through PublishStoryActivity first; the id the server gives it comes back through
 * Listener.onStoryIdChanged, and the caller then calls continueShare, which opens SharingActivity.
 */
public class ShareHelper {

    public interface Listener {
        void onStoryIdChanged(long id);
    }

    static final int REQUEST_PUBLISH = 1010;
    static final String STORY_ID_EXTRA = "com.zaldaro.STORY_ID";

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void share(Activity activity, Story story) {
        // Offline stories have a negative id until the server has them.
        if (0 > story.storyId || StoryService.getInstance(activity).isModified(story)) {
            Intent intent = new Intent(activity, PublishStoryActivity.class);
            intent.putExtra(STORY_ID_EXTRA, story.storyId.longValue());
            activity.startActivityForResult(intent, REQUEST_PUBLISH);
        } else {
            continueShare(activity, story);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_PUBLISH == requestCode && Activity.RESULT_OK == resultCode && null != data && null != listener) {
            listener.onStoryIdChanged(data.getLongExtra(STORY_ID_EXTRA, -1));
        }
    }

    public void continueShare(Activity activity, Story story) {
        if (null != story) {
            Intent intent = new Intent(activity, SharingActivity.class);
            intent.putExtra("com.zaldaro.STORY", BundleUtils.toByteArray(story));
            intent.putExtra("com.zaldaro.USER", BundleUtils.toByteArray(StoryService.getInstance(activity).getUser()));
            activity.startActivity(intent);
        }
    }
}
