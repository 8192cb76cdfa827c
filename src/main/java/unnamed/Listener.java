/*
 * Base class for callbacks from RequestManager, which visits each registered instance through
 * notifyListeners. Every method here is empty, so a subclass overrides only the events it handles
 * and ignores the rest. Most callbacks carry the request URL plus a reason or an error string.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import com.zaldaro.api.lib.domain.SocialNetwork;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.UploadTicket;

import java.util.SortedMap;

public class Listener {

    public void onStoriesLoaded(String largeUrl, SortedMap<Long, Story> storyIds, final String reason) {

    }

    public void onIdChanged(Long id) {
    }

    public void onStoryLoaded(Story story, SortedMap<Long, Story> reordered, final String reason) {

    }

    public void onStoryUpdated(String largeUrl, Story story, String reason) {

    }

    public void onSocialNetworkLinked(String largeUrl, SocialNetwork connection, String reason) {

    }

    public void onSocialNetworkUnlinked(String largeUrl, SocialNetwork connection, String reason) {

    }

    public void onCountChanged(String largeUrl, Long count, String reason) {

    }

    public void onUploadStarted(String largeUrl, UploadTicket ticket) {

    }

    public void onError(String largeUrl, String error) {

    }

    public void onImageLoaded(String largeUrl, Drawable drawable) {

    }

    public void onImageCached(String largeUrl, Drawable drawable) {

    }

    public void onValueChanged(String type, String url) {

    }
}
