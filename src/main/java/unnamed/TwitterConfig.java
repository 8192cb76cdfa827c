/*
 * Constants for Twitter OAuth: the consumer key pair used by TwitterHelper, the request-token,
 * access-token and authorize endpoints, and the callback address.
 */
package unnamed;

public class TwitterConfig
{
   public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
   public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

   public static final String REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
   public static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
   public static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";

   public static final String CALLBACK_SCHEME = "x-oauthflow-twitter";
   public static final String CALLBACK_PATH = "callback";
   public static final String CALLBACK_URL = CALLBACK_SCHEME + "://" + CALLBACK_PATH;
}
