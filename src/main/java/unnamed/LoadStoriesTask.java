/*
 * Fills the service's shared stories map, from the disk cache on first use and from the server
 * when needed. run restores the cache once while firstLoad is set. It then uses relogin, reload,
 * offline and the cache result to decide whether needLoad, set by StoryService.fetchStories, can
 * be cleared without a request. A fetched page replaces the map when reload is set and merges into
 * it otherwise; each slide is refreshed against the ticket store and numbered. The listener then
 * gets the live map and any error text on the main thread.
 */
package unnamed;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.okhttp.Headers;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.StoriesData;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.ZaldaroUser;

import java.util.List;
import java.util.SortedMap;

import org.obdarix.util.rest.JsonCall;
import org.obdarix.util.rest.i18n.Localizator;

class LoadStoriesTask extends RequestManager.ScheduledTask
{
   final StoryService storyService;

   final boolean offline;
   final Context context;
   final boolean relogin;
   final boolean reload;
   final String query;
   final boolean ownStories;
   final ZaldaroUser user;
   final Listener listener;

   LoadStoriesTask(StoryService storyService, Context schedulingContext, int requestCode, boolean offline, Context context,
      boolean relogin, boolean reload, String query, boolean ownStories, ZaldaroUser user, Listener listener)
   {
      storyService.super(schedulingContext, requestCode);
      this.storyService = storyService;
      this.offline = offline;
      this.context = context;
      this.relogin = relogin;
      this.reload = reload;
      this.query = query;
      this.ownStories = ownStories;
      this.user = user;
      this.listener = listener;
   }

   @Override
   public void run()
   {
      String errorMessage = null;
      boolean lo = false;
      TicketStore connection = null;
      try
      {
         AnalyticsHelper.logInfo("Stories", "?need_load: " + storyService.needLoad
            + ", first: " + storyService.firstLoad
            + ", offline: " + offline);

         if (storyService.firstLoad)
         {
            // lo stays false on every later run, because ensureLoaded is called only while
            // firstLoad is set.
            lo = storyService.ensureLoaded(context);
         }

         // The server is skipped only when the cache was restored in this run, this is not a
         // relogin, and either no reload was asked for, it is the first run, or the task is
         // offline. For example, on the first run with relogin false, reload true, offline false
         // and a loaded cache, needLoad becomes false. On later runs lo is false, so needLoad
         // keeps the value fetchStories gave it.
         if (!relogin && (!reload || storyService.firstLoad || offline) && lo)
         {
            storyService.needLoad = false;
         }

         AnalyticsHelper.logInfo("Stories", "?need_load: " + storyService.needLoad + ", lo: " + lo);

         // Cleared before the request, so a failing fetch does not make the next run restore the
         // cache again.
         storyService.firstLoad = false;
         if (storyService.needLoad)
         {
            StoriesData storiesData = null;
            JsonCall caller = new JsonCall(context);
            try
            {
               AnalyticsHelper.logDebug("LOAD_STORIES", query);
               // ownStories selects the current user's endpoint; otherwise user.username goes into
               // the path, so user must then be non-null. query begins with count= and follows the
               // '?'.
               storiesData = caller.get(storyService.getBaseUrl()
                  + (ownStories ? "stories/native/?" : "users/" + user.username + "/stories/native/?")
                  + query,
                  new TypeReference<StoriesData>()
                  {}, new Headers.Builder().add("Authorization", "Bearer " + storyService.getAccessToken()).build())
                  .result;
            }
            finally
            {
               caller.reset();
            }
            List<Story> stories_ = storiesData.stories;

            synchronized (storyService.stories)
            {
               // reset empties both the stories and the modified-id set and clears the id range,
               // and saveCache writes that empty state. A reload therefore drops local modified
               // markings along with the cached stories.
               if (reload)
               {
                  storyService.reset();
                  storyService.saveCache(context);
               }
               connection = null;
               try
               {
                  connection = TicketStore.open(context);

                  for (Story story : stories_)
                  {
                     Long storyId = story.storyId;
                     storyService.setMaxId(storyId);
                     storyService.setMinId(storyId);
                     long index = 0;
                     for (Slide slide : story.slides)
                     {
                        storyService.prepareSlide(connection, slide);
                        // Slides are numbered 0, 1, 2 in list order, restarting at 0 for each
                        // story.
                        slide.index = index++;
                     }
                     // The enclosing block already holds this lock, and Java monitors are
                     // reentrant, so this does not block.
                     synchronized (storyService.stories)
                     {
                        storyService.stories.put(storyId, story);
                        StoryService2.saveStory(story);
                     }
                  }
               }
               finally
               {
                  // The ticket store is closed even when preparing a slide throws.
                  TicketStore.closeDatabase(connection);
               }
            }

            storyService.saveCache(context);
            storyService.needLoad = false;
         }
      }
      catch (Exception e)
      {
         if (NetworkErrors.isNetworkError(e))
         {
            errorMessage = Localizator.getMessageFormat(Localizator.Id.network_error);}
         else
         {
            errorMessage = NetworkErrors.messageOf(e);
         }
      }
      // The listener receives the shared map itself rather than a copy, so later changes by other
      // tasks show through it.
      final SortedMap<Long, Story> stories_ = storyService.stories;

      AnalyticsHelper.logInfo("Service", "load_stories: " + errorMessage);

      final String result = errorMessage;
      storyService.postToMain(new Runnable()
         {
         @Override
         public void run()
         {
            if (null != listener)
            {
               listener.onStoriesLoaded(taskId, stories_, result);
            }
         }
      }, 50);
   }
}
