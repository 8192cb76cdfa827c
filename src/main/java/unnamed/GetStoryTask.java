/*
 * Fetches one story by id from the server on a worker thread and reports it to the listener's
 * onStoryUpdated on the main thread. The response meta goes through RequestManager.checkMeta. Any
 * exception becomes a message: connectivity failures give the localized network_error text and
 * others give NetworkErrors.messageOf. The fetched story is not put into the service's stories
 * map.
 */
package unnamed;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.okhttp.Headers;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.StoryData;

import org.obdarix.util.rest.JsonCall;
import org.obdarix.util.rest.i18n.Localizator;

class GetStoryTask extends RequestManager.ScheduledTask
{
   final StoryService storyService;

   final Context context;
   final String storyId;
   final Listener listener;

   GetStoryTask(StoryService storyService, Context schedulingContext, int requestCode, Context context, String storyId,
      Listener listener)
   {
      storyService.super(schedulingContext, requestCode);
      this.storyService = storyService;
      this.context = context;
      this.storyId = storyId;
      this.listener = listener;
   }

   @Override
   public void run()
   {
      String errorMessage = null;
      StoryData storyData = null;
      try
      {
         JsonCall jsonCall = new JsonCall(context);
         try
         {
            storyData = jsonCall.get(storyService.getBaseUrl() + "stories/native/" + storyId,
               new TypeReference<StoryData>()
               {}, new Headers.Builder().add("Authorization", "Bearer " + storyService.getAccessToken()).build())
               .result;
            // If checkMeta throws, storyData is already assigned, so the listener can receive both
            // a story and an error message.
            RequestManager.checkMeta(storyData.meta);
         }
         finally
         {
            jsonCall.reset();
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

      // story is null when the request failed before a result was assigned, or when the result
      // carried no story.
      final Story story = null == storyData ? null : storyData.story;
      final String errorMessage2 = errorMessage;
      storyService.postToMain(new Runnable()
         {
         @Override
         public void run()
         {
            if (null != listener)
            {
               listener.onStoryUpdated(taskId, story, errorMessage2);
            }
         }
      }, 50);
   }
}
