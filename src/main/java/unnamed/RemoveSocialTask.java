/*
 * Unlinks one social account by sending a DELETE for the network's networkId to the user's
 * social-networks endpoint. When the server accepts, the same object is removed from the cached
 * user's list and the session is saved. Success hands the removed network to
 * onSocialNetworkUnlinked with a null error; failures pass a null network and a message. Both go
 * through postToMain.
 */
package unnamed;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.okhttp.Headers;
import com.zaldaro.api.lib.domain.Meta;
import com.zaldaro.api.lib.domain.MetaResponse;
import com.zaldaro.api.lib.domain.SocialNetwork;

import org.obdarix.util.rest.JsonCall;

class RemoveSocialTask extends RequestManager.ScheduledTask
{
   final StoryService storyService;

   final Context context;
   final SocialNetwork network;
   final Listener listener;

   RemoveSocialTask(StoryService storyService, Context schedulingContext, int requestCode, Context context,
      SocialNetwork network, Listener listener)
   {
      storyService.super(schedulingContext, requestCode);
      this.storyService = storyService;
      this.context = context;
      this.network = network;
      this.listener = listener;
   }

   @Override
   public void run()
   {
      JsonCall call = new JsonCall(context);

      try
      {
         // network must be non-null, because its networkId is read to build the path.
         MetaResponse response
         = call.delete(storyService.getBaseUrl() + "users/me/profile/social-networks/" + network.networkId,
            new TypeReference<MetaResponse>()
            {}, null,
            new Headers.Builder().add("Authorization", "Bearer " + storyService.getAccessToken()).build()).result;

         Meta meta = response.meta;
         if (meta != null && !meta.code.equals("200"))
         {
            AnalyticsHelper.logError("API", "Meta Error: " + meta.code + ", " + meta.errorMessage);
            // A server rejection leaves the cached user untouched.
            notifyError(meta.errorMessage);
            return;
         }

         // List.remove matches by equals, so an entry is removed only if the cached list holds an
         // equal object. If none matches, the list is unchanged and the session is still saved.
         storyService.getUser().socialNetworks.remove(network);
         storyService.saveSession(context);

         notifySuccess(network);

         AnalyticsHelper.logInfo("Zaldaro", "social account removed.");
      }
      catch (Exception e)
      {
         AnalyticsHelper.logError("Zaldaro", "removeSocialAccount exception", e);
         notifyError(e.getMessage());
      }
      finally
      {
         call.reset();
      }
   }

   private void notifySuccess(final SocialNetwork network)
   {
      storyService.postToMain(new Runnable()
         {
         @Override
         public void run()
         {
            if (null != listener)
            {
               listener.onSocialNetworkUnlinked(taskId, network, null);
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
               listener.onSocialNetworkUnlinked(taskId, null, message);
            }
         }
      }, 50);
   }
}
