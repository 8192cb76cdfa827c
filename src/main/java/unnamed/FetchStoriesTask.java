/*
 * Fetches one page of a user's stories with an authenticated GET, merges each returned story
 * through StoryService2.mergeStory, and stores the result in the service's own story map before
 * posting a FetchStoriesCallback on the service's mainHandler. maxId, minId and limit only shape
 * the query through buildQuery. Merging holds the service's stories lock and then the static
 * storyCache lock, in that order, so other code taking both should keep that order. Failures are
 * logged and turned into a message, and the callback is posted either way.
 */
package unnamed;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.okhttp.Headers;
import com.zaldaro.api.lib.domain.StoriesData;
import com.zaldaro.api.lib.domain.Story;

import org.obdarix.util.rest.JsonCall;
import org.obdarix.util.rest.i18n.Localizator;

class FetchStoriesTask extends RequestManager.ScheduledTask {
    final StoryService2 service;
    final Context appContext;
    final String username;
    final Long maxId;
    final Long minId;
    final int limit;
    final StoryService storyService;
    final StoryService2.StoriesListener listener;
    FetchStoriesTask(StoryService2 requestService, Context requestContext, int requestId,
                     Context appContext, String username, Long maxId, Long minId, int limit,
                     StoryService storyService, StoryService2.StoriesListener storiesListener) {
        // Qualified super call: the StoryService2 instance becomes the enclosing RequestManager of
        // this inner ScheduledTask.
        requestService.super(requestContext, requestId);
        this.service = requestService;
        this.appContext = appContext;
        this.username = username;
        this.maxId = maxId;
        this.minId = minId;
        this.limit = limit;
        this.storyService = storyService;
        this.listener = storiesListener;
    }

    @Override
    public void run() {
        String errorMessage = null;
        try {
            // Keeps overlapping run calls on this same task from fetching and merging at once.
            synchronized (this) {
                JsonCall call = new JsonCall(appContext);
                try {
                    StringBuilder urlBuilder = new StringBuilder();
                    // With username ann the path is users/ann/stories/native/ followed by
                    // buildQuery's output, appended to getBaseUrl().
                    urlBuilder.append(service.getBaseUrl()).append("users/").append(username).
                            append("/stories/native/").append(service.buildQuery(maxId, minId, limit));
                    final StoriesData data = call.get(urlBuilder.toString(),
                            new TypeReference<StoriesData>() {},
                            new Headers.Builder().add("Authorization",
                                    "Bearer " + storyService.getAccessToken()).build()).result;
                    // A throw here leaves both maps untouched, since merging only starts below.
                    RequestManager.checkMeta(data.meta);
                    Long story_id;
                    // Both locks stay held for the whole page, so readers that lock stories or
                    // storyCache never see a half-merged page; mergeStory's own storyCache locking
                    // re-enters the lock this thread already holds.
                    synchronized (service.stories) {
                        synchronized (StoryService2.storyCache) {
                            for (Story story : data.stories) {
                                // Returns the incoming story, or the cached copy updated in place
                                // when StoryService reports a local modification on a story the
                                // user owns, so the map stores whichever copy wins.
                                Story existingStory = StoryService2.mergeStory(appContext, story);
                                story_id = existingStory.storyId;
                                // Keyed by story id, so a story fetched again replaces its earlier
                                // entry instead of being added twice.
                                service.stories.put(story_id, existingStory);
                                service.setMaxId(story_id);
                                service.setMinId(story_id);
                            }
                        }
                    }
                } finally {
                    call.reset();
                }
            }
        } catch (Exception e) {
            AnalyticsHelper.logError("STORIES_MODEL", e.getMessage(), e);
            errorMessage = NetworkErrors.isNetworkError(e) ?
                    Localizator.getMessageFormat(Localizator.Id.network_error) : NetworkErrors.messageOf(e);
        }
        // If the loop threw partway, the stories merged before the throw stay in the map the
        // callback reports.
        service.mainHandler.post(new FetchStoriesCallback(this, errorMessage));
    }
}
