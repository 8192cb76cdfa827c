package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.zaldaro.api.lib.domain.Story;

/**
 * Shares a story from the editor. A story that was never published, or was changed since, goes
 * through PublishStoryActivity first; the id the server gives it comes back through
 * Listener.onStoryIdChanged, and the caller then calls continueShare, which opens SharingActivity.
 * Both screens are named by class name, as they belong to the publishing part of the app.
 */
public class ShareHelper {

    public interface Listener {
        void onStoryIdChanged(long id);
    }

    static final int REQUEST_PUBLISH = 1010;
    static final String STORY_ID_EXTRA = "com.zaldaro.STORY_ID";
    static final String PUBLISH_ACTIVITY = "com.zaldaro.storyedit.PublishStoryActivity";
    static final String SHARING_ACTIVITY = "com.zaldaro.api.lib.sharing.SharingActivity";

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void share(Activity activity, Story story) {
        // Offline stories have a negative id until the server has them.
        if (0 > story.storyId || StoryService.getInstance(activity).isModified(story)) {
            Intent intent = new Intent().setClassName(activity, PUBLISH_ACTIVITY);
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
            Intent intent = new Intent().setClassName(activity, SHARING_ACTIVITY);
            intent.putExtra("com.zaldaro.STORY", BundleUtils.toByteArray(story));
            intent.putExtra("com.zaldaro.USER", BundleUtils.toByteArray(StoryService.getInstance(activity).getUser()));
            activity.startActivity(intent);
        }
    }
}
