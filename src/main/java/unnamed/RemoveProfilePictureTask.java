/*
 * Deletes the signed-in user's profile picture on the server, then clears it on the cached user
 * and saves the session. A meta code other than "200" and any exception are both reported as
 * errors. Success and error both go to the listener's onValueChanged on the main thread, where a
 * null message means success.
 */
package unnamed;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.okhttp.Headers;
import com.zaldaro.api.lib.domain.Meta;
import com.zaldaro.api.lib.domain.MetaResponse;

import org.obdarix.util.rest.JsonCall;

class RemoveProfilePictureTask extends RequestManager.ScheduledTask
{
   final StoryService storyService;

   final Context context;
   final Listener listener;

   RemoveProfilePictureTask(StoryService storyService, Context schedulingContext, int requestCode, Context context,
      Listener listener)
   {
      storyService.super(schedulingContext, requestCode);
      this.storyService = storyService;
      this.context = context;
      this.listener = listener;
   }

   @Override
   public void run()
   {
      JsonCall call = new JsonCall(context);

      try
      {
         // The DELETE sends a null body and authenticates with the bearer token held by
         // StoryService.
         MetaResponse response
         = call.delete(storyService.getBaseUrl() + "users/me/profile/picture/",
            new TypeReference<MetaResponse>()
            {}, null,
            new Headers.Builder().add("Authorization", "Bearer " + storyService.getAccessToken()).build()).result;

         Meta meta = response.meta;
         if (meta != null && !meta.code.equals("200"))
         {
            AnalyticsHelper.logError("API", "Meta Error: " + meta.code + ", " + meta.errorMessage);
            notifyError(meta.errorMessage);
            return;
         }

         // The cached user is changed only after the server accepted the request, so a failed
         // request leaves the stored picture in place.
         storyService.getUser().profilePicture = null;
         storyService.saveSession(context);

         notifySuccess();

         AnalyticsHelper.logInfo("Zaldaro", "profile picture removed.");
      }
      catch (Exception e)
      {
         AnalyticsHelper.logError("Zaldaro", "removeProfilePicture exception", e);
         // Every exception type passes its getMessage text straight through to the listener.
         notifyError(e.getMessage());
      }
      finally
      {
         call.reset();
      }
   }

   private void notifySuccess()
   {
      storyService.postToMain(new Runnable()
         {
         @Override
         public void run()
         {
            if (null != listener)
            {
               // A null message is the success signal for onValueChanged here.
               listener.onValueChanged(taskId, (String)null);
            }
         }
      }, 50);
   }

   private void notifyError(final String message)
   {
      storyService.postToMain(new Runnable()
         {
         @Override
         public void run()
         {
            if (null != listener)
            {
               listener.onValueChanged(taskId, message);
            }
         }
      }, 50);
   }
}
