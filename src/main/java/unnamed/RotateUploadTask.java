/*
 * Asks the upload API to rotate an uploaded item by angle and hands the returned ticket to the
 * listener's onUploadStarted on the main thread.
 */
package unnamed;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zaldaro.api.lib.domain.UploadTicket;

import org.obdarix.util.rest.JsonCall;

class RotateUploadTask extends RequestManager.ScheduledTask
{
   final StoryService storyService;

   final Context context;
   final int angle;
   final UploadTicket ticket;
   final Listener listener;

   RotateUploadTask(StoryService storyService, Context schedulingContext, int requestCode, Context context, int angle,
      UploadTicket uploadTicket, Listener listener)
   {
      storyService.super(schedulingContext, requestCode);
      this.storyService = storyService;
      this.context = context;
      this.angle = angle;
      this.ticket = uploadTicket;
      this.listener = listener;
   }

   @Override
   public void run()
   {
      JsonCall call = new JsonCall(context);
      UploadTicket newTicket = null;
      try
      {
         // This call goes to apiUrl rather than getBaseUrl. It passes the token and angle as query
         // parameters, sends no Authorization header, and uses the existing ticket as the body.
         newTicket = call.post(storyService.apiUrl + "api/upload/rotate?access_token="
            + storyService.getAccessToken() + "&angle="
            + angle,
            new TypeReference<UploadTicket>()
            {}, ticket).result;
      }
      catch (Exception e)
      {
         // Every failure is reduced to a null ticket, so the listener only sees that rotation did
         // not succeed.
         newTicket = null;
      }
      finally
      {
         call.reset();
      }

      final UploadTicket result = newTicket;
      storyService.postToMain(new Runnable()
         {
         @Override
         public void run()
         {
            if (null != listener)
            {
               listener.onUploadStarted(taskId, result);
            }
         }
      }, 50);
   }
}
