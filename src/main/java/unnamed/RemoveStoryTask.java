/*
 * Deletes one story by posting it in a one-element array to the remove endpoint. It then drops the
 * story from the modified set, the shared stories map, StoryService2 and the disk cache. The
 * listener's onCountChanged gets the story id with either null or an error message on the main
 * thread.
 */
package unnamed;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.okhttp.Headers;
import com.zaldaro.api.lib.domain.StoriesData;
import com.zaldaro.api.lib.domain.Story;

import org.obdarix.util.rest.JsonCall;

class RemoveStoryTask extends RequestManager.ScheduledTask
{
   final StoryService storyService;

   final Context context;
   final Story story;
   final Listener listener;

   RemoveStoryTask(StoryService storyService, Context schedulingContext, int requestCode, Context context, Story story, Listener listener)
   {
      storyService.super(schedulingContext, requestCode);
      this.storyService = storyService;
      this.context = context;
      this.story = story;
      this.listener = listener;
   }

   @Override
   public void run()
   {
      String errorMessage = null;
      try
      {
         JsonCall delete = new JsonCall(context);

         try
         {
            StoriesData data = delete.post(storyService.getBaseUrl() + "stories/native/remove",
               new TypeReference<StoriesData>()
               {}, new Story[]{
                  story}, new Headers.Builder().add("Authorization", "Bearer " + storyService.getAccessToken()).build())
               .result;

            // If checkMeta throws, no local change has happened yet, so the story stays in memory
            // and in the cache.
            RequestManager.checkMeta(data.meta);

            synchronized (storyService.stories)
            {
               // unmarkModified also writes the cache and notifies id listeners. The saveCache
               // after the removal writes again, so the file no longer holds the story.
               storyService.unmarkModified(context, story.storyId);
               storyService.stories.remove(story.storyId);
               StoryService2.removeStory(story.storyId);
               storyService.saveCache(context);
            }
         }
         finally
         {
            delete.reset();
         }
      }
      catch (Exception e)
      {
         AnalyticsHelper.logError("Service", "Remove post.", e);
         errorMessage = NetworkErrors.messageOf(e);
      }

      final String result = errorMessage;
      storyService.postToMain(new Runnable()
         {
         @Override
         public void run()
         {
            if (null != listener)
            {
               // The id comes from the task's own story, so it is reported even when the request
               // failed.
               listener.onCountChanged(taskId, story.storyId, result);
            }
         }
      }, 50);
   }
}
