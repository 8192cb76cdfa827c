/*
 * Static helpers for a Twitter account whose OAuth token and secret are kept in the app's default
 * SharedPreferences: checking that the login still works, logging out, posting a status and
 * loading the user's profile. Every network helper builds a new twitter4j client from
 * buildConfiguration, the consumer key pair in TwitterConfig and the stored token pair. Missing
 * tokens read as empty strings rather than null.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.zaldaro.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterHelper
{
   private static Configuration buildConfiguration()
   {
      // 10 s connect timeout, 15 s read timeout, and one retry after a 5 s pause, so a failing
      // call can take two attempts plus the wait.
      return new ConfigurationBuilder()
            .setHttpConnectionTimeout(10000)
            .setDebugEnabled(false)
            .setHttpReadTimeout(15000)
            .setHttpRetryCount(1).setHttpRetryIntervalSeconds(5).build();
   }

   /**
    * Checks the stored tokens by making a real account-settings request; any TwitterException
    * counts as not logged in, while other exceptions propagate to the caller.
    */
   public static boolean hasValidLogin(Context context)
   {
      String token = getToken(context);
      String tokenSecret = getTokenSecret(context);

      AccessToken accessToken = new AccessToken(token, tokenSecret);
      Twitter twitter = new TwitterFactory(buildConfiguration()).getInstance();
      twitter.setOAuthConsumer(TwitterConfig.CONSUMER_KEY, TwitterConfig.CONSUMER_SECRET);
      twitter.setOAuthAccessToken(accessToken);

      try
      {
         twitter.getAccountSettings();
         return true;
      }
      catch (TwitterException e)
      {
         return false;
      }
   }

   /**
    * Removes only the two token keys; any failure is logged and swallowed, so callers get no
    * signal that logout failed.
    */
   public static void logout(Context context)
   {
      try
      {
         SharedPreferences.Editor editor = PreferenceManager
               .getDefaultSharedPreferences(context).edit();
         editor.remove("com.zaldaro.TWITTER_TOKEN");
         editor.remove("com.zaldaro.TWITTER_TOKEN_SECRET");
         // commit writes synchronously, so the keys are gone before getToken is next read.
         editor.commit();
      }
      catch(Exception e)
      {
         AnalyticsHelper.logError("TW_LOGOUT_EXCEPTION", e.getMessage(), e);
      }
   }

   /**
    * Exceptions from building the client or from updateStatus reach the caller unchanged.
    */
   public static void postTweet(Context context, String message)
         throws Exception
   {
      Twitter twitter = createTwitterClient(context);
      twitter.updateStatus(message);
   }

   /**
    * Returns the user with a null message, or a null user with a message: Twitter's own error text
    * for a TwitterException, or the localized network_error string for anything else.
    */
   public static Pair<User, String>  getTwitterUser(Context context)
   {
      try
      {
         Twitter twitter = createTwitterClient(context);
         // getId supplies the authenticated account's id, which showUser then loads.
         return new Pair<>(twitter.showUser(twitter.getId()), null);
      }
      catch (TwitterException exc)
      {
         return new Pair<>(null, exc.getErrorMessage());
      }
      catch (Exception exc)
      {
         return new Pair<>(null, context.getString(R.string.network_error));
      }
   }

   /**
    * Same setup as hasValidLogin; a new factory and client are made on each call, so no client
    * instance is reused between calls.
    */
   private static Twitter createTwitterClient(Context context)
   {
      String token = getToken(context);
      String tokenSecret = getTokenSecret(context);

      AccessToken accessToken = new AccessToken(token, tokenSecret);
      Twitter twitter = new TwitterFactory(buildConfiguration()).getInstance();
      twitter.setOAuthConsumer(TwitterConfig.CONSUMER_KEY, TwitterConfig.CONSUMER_SECRET);
      twitter.setOAuthAccessToken(accessToken);
      return twitter;
   }

   public static String getTokenSecret(Context context)
   {
      // Empty string when the key is absent, for example after logout.
      return getPreferences(context).getString("com.zaldaro.TWITTER_TOKEN_SECRET", "");
   }

   public static String getToken(Context context)
   {
      // Empty string when no token is stored, which hasValidLogin then reports as an invalid login
      // if the server rejects it.
      return getPreferences(context).getString("com.zaldaro.TWITTER_TOKEN", "");
   }

   protected static SharedPreferences getPreferences(Context context)
   {
      return PreferenceManager.getDefaultSharedPreferences(context);
   }
}
