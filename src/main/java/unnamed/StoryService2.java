package unnamed;

import android.content.Context;

import com.zaldaro.api.lib.domain.Story;

import java.util.SortedMap;

import org.obdarix.util.misc.LongMap;

/**
 * The story service is accessed by multiple asynchronous tasks from multiple threads.
 */
public class StoryService2 extends RequestManager {
    public interface StoriesListener {
        public void onStoriesLoaded(final String taskId, final SortedMap<Long, Story> stories,
                                    final String error);
    }

    private static final int REQUEST_STORIES = 2000;

    /**
     * Per-instance map of fetched stories. Guard every access with synchronized(stories).
     */
    final SortedMap<Long, Story> stories = new LongMap<>();

    /**
     * Shared by all instances. Every access locks on the map itself.
     */
    static final SortedMap<Long, Story> storyCache = new LongMap<>();

    public StoryService2() {
        super(ServerConfig.getApiUrl());
    }

    public String fetchStories(Context appContext,
                               String username, Long maxId, Long minId, int limit,
                               StoriesListener storiesListener) {
        StoryService storyService = StoryService.getInstance(appContext);
        FetchStoriesTask task = new FetchStoriesTask(this, appContext, REQUEST_STORIES,
                appContext, username, maxId, minId, limit, storyService, storiesListener);
        return task.taskId;
    }

    public Story getStory(long id) {
        synchronized(stories) {
            return stories.get(id);
        }
    }

    public static Story getCachedStory(long id) {
        synchronized(storyCache) {
            return storyCache.get(id);
        }
    }

    public static void saveStory(Story story) {
        synchronized(storyCache) {
            putStory(story);
        }
    }

    /**
     * Takes no lock, so callers must already hold storyCache's monitor, as saveStory does.
     */
    static void putStory(Story story) {
        storyCache.put(story.storyId, story);
    }

    public static void removeStory(long id) {
        synchronized(storyCache) {
            storyCache.remove(id);
        }
    }

    public int getStoryCount() {
        synchronized(stories) {
            return stories.size();
        }
    }

    /**
     * Linear scan in the cache's iteration order. Returns the first match, or null, including when
     * uid is null.
     */
    public static Story findStoryByUid(String uid) {

        synchronized(storyCache) {
            for (Story story : storyCache.values()) {
                if ((story.uid != null) && story.uid.equals(uid)) {
                    return story;
                }
            }
            return null;
        }
    }

    /**
     * Returns the story the caller should keep: the argument itself, or the cached instance when
     * local edits must survive.
     */
    public static Story mergeStory(Context appContext, Story story) {
        final StoryService storyService = StoryService.getInstance(appContext);
        // Loaded before isModified and isOwner are called.
        storyService.ensureLoaded(appContext);
        Story existingStory = StoryService2.getCachedStory(story.storyId);
        boolean modified = storyService.isModified(story);
        boolean owner = storyService.isOwner(story);

        // if there is no cached story or it's a different user, just cache and return the story
        if ((existingStory == null) || !owner) {

            StoryService2.saveStory(story);

        } else {
            // if there is no local modification on this device, just use the new server story, but
            // with system flags preserved
            if (!modified) {
                // After copyTicketStates, the server story replaces the cached one in both caches.
                SlideUtils.copyTicketStates(story, existingStory);
                StoryService2.saveStory(story);
                storyService.putStory(story);

            } else {
                AnalyticsHelper.logInfo("STORY", "modified: " + story.title);
                // Local edits win here: only counts and userData come from the server.
                // existingStory is changed in place, so the cache sees the change without another
                // save.
                existingStory.counts = story.counts;
                // if server-side userData element already exists, update data
                if (story.userData != null) {
                    // if mobile-side userData == null, then just store everything
                    if (existingStory.userData == null) {
                        existingStory.userData = story.userData;
                    } else {
                        existingStory.userData = story.userData;
                    }
                }
                storyService.updateStory(story);

                // Callers get the cached, locally modified instance rather than the server copy.
                story = existingStory;
            }
        }
        return story;
    }
}
