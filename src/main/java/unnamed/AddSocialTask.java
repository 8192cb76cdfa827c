/*
 * Links one external social account to the signed-in user on the server. run picks the
 * StoryService builder that matches type, casting value to that builder's input. addAccount then
 * posts the resulting SocialNetwork to the profile endpoint with the bearer token. On success the
 * server's copy is added to the cached user's list and the session is saved before the listener
 * hears of it. Success and error both reach the listener's onSocialNetworkLinked through
 * postToMain.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.okhttp.Headers;
import com.vk.sdk.api.model.VKApiUserFull;
import com.zaldaro.api.lib.domain.Meta;
import com.zaldaro.api.lib.domain.SocialNetwork;
import com.zaldaro.api.lib.domain.SocialNetworkResponse;

import org.obdarix.util.rest.JsonCall;
import org.obdarix.util.rest.exceptions.RestException;

class AddSocialTask extends RequestManager.ScheduledTask
{
   final StoryService storyService;

   final SocialNetwork.Type type;
   final Context context;
   /**
    * The expected class depends on type: StoryService.FacebookAuth for facebook, VKApiUserFull for
    * vkontakte, StoryService.TumblrAuth for tumblr and SocialNetwork for instagram, while twitter
    * does not read it. A value of the wrong class makes the cast in run throw ClassCastException,
    * which run does not catch.
    */
   final Object value;
   final Listener listener;

   AddSocialTask(StoryService storyService, Context schedulingContext, int requestCode, SocialNetwork.Type type, Context context,
      Object value, Listener listener)
   {
      storyService.super(schedulingContext, requestCode);
      this.storyService = storyService;
      this.type = type;
      this.context = context;
      this.value = value;
      this.listener = listener;
   }

   @Override
   public void run()
   {
      switch (type)
      {
      case twitter:
      {
         // Twitter is built from the tokens and user stored for this context rather than from
         // value.
         Pair<SocialNetwork, String> twitter = StoryService.getTwitterNetwork(context);
         addAccount(context, twitter);
         break;
      }

      case facebook:
      {
         Pair<SocialNetwork, String> facebook = StoryService.getFacebookNetwork((StoryService.FacebookAuth)value);
         addAccount(context, facebook);
         break;
      }

      case vkontakte:
      {
         Pair<SocialNetwork, String> vk = StoryService.getVkNetwork((VKApiUserFull)value);
         addAccount(context, vk);
         break;
      }

      case tumblr:
      {
         Pair<SocialNetwork, String> vk = StoryService.getTumblrNetwork((StoryService.TumblrAuth)value);
         addAccount(context, vk);
         break;
      }

      case instagram:
      {
         Pair<SocialNetwork, String> vk = StoryService.wrapNetwork((SocialNetwork)value);
         addAccount(context, vk);
         break;
      }

      // Any other type ends the task without calling the listener.
      default:
         break;
      }
   }

   /**
    * The checks run in order. A null pair gives the unsupported-network text, a non-null second is
    * passed on as the error, and a null network with no text gives the generic social error. For
    * example, getVkNetwork failing returns (null, e.getMessage()), so that message reaches the
    * listener.
    */
   private void addAccount(Context context, Pair<SocialNetwork, String> twitter)
   {
      if (null == twitter)
      {
         notifyError(context.getString(R.string.error_social_support));
         return;
      }

      SocialNetwork network = twitter.first;
      if (null != twitter.second)
      {
         notifyError(twitter.second);
         return;
      }

      if (null == network)
      {
         notifyError(context.getString(R.string.error_on_social));
         return;
      }

      JsonCall call = new JsonCall(context);

      try
      {
         SocialNetworkResponse response = call.post(storyService.getBaseUrl() + "users/me/profile/social-networks",
            new TypeReference<SocialNetworkResponse>()
            {}, network,
            new Headers.Builder().add("Authorization", "Bearer " + storyService.getAccessToken()).build()).result;

         Meta meta = response.meta;
         // A missing meta counts as success; only a present meta whose code is not the string
         // "200" is treated as an API error.
         if (meta != null && !meta.code.equals("200"))
         {
            AnalyticsHelper.logError("API", "Meta Error: " + meta.code + ", " + meta.errorMessage);
            notifyError(context.getString(R.string.api_error));
            return;
         }

         // The network returned by the server, not the locally built one, is stored and later
         // handed to the listener. saveSession writes the whole user to preferences.
         storyService.getUser().socialNetworks.add(response.data);
         storyService.saveSession(context);

         AnalyticsHelper.logInfo("Zaldaro", "social account added: " + JsonMapper.toJson(response.data));

         notifySuccess(response.data);
      }
      catch (Exception e)
      {
         AnalyticsHelper.logError("Zaldaro", "addSocialAccount exception", e);
         // Only a RestException's message is passed through; any other failure, such as a
         // NullPointerException on an empty response, reaches the listener as the literal text
         // "exception".
         notifyError(e instanceof RestException ? e.getMessage() : "exception");
      }
      finally
      {
         // reset runs on every path, including the early return after a meta error.
         call.reset();
      }
   }

   /**
    * On success the listener gets the stored network and a null error.
    */
   private void notifySuccess(final SocialNetwork network)
   {
      storyService.postToMain(new Runnable()
         {
         @Override
         public void run()
         {
            if (null != listener)
            {
               listener.onSocialNetworkLinked(taskId, network, null);
            }
         }
      }, 50);
   }

   /**
    * Errors use the same callback with a null network, so a listener tells the outcomes apart by
    * which argument is null.
    */
   private void notifyError(final String message)
   {
      storyService.postToMain(new Runnable()
         {
         @Override
         public void run()
         {
            if (null != listener)
            {
               listener.onSocialNetworkLinked(taskId, (SocialNetwork)null, message);
            }
         }
      }, 50);
   }
}
