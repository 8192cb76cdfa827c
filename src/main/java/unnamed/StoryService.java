/*
 * Holds the signed-in session and the user's stories. Sign-in and registration store the returned
 * token and user, copy each linked network's tokens into that SDK's storage and save both to
 * preferences; getInstance restores them once. Stories sit in a sorted map locked on itself, with
 * ids of locally changed stories in a separate set, and both are mirrored to two cache files. Most
 * requests build a task whose id or key is returned and whose result arrives through postToMain.
 * publishStory and the social sign-in methods post to getHandler instead, while signIn, register
 * and forgotPassword run on the caller's thread.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.model.GraphUser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.squareup.okhttp.Headers;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiUserFull;
import com.zaldaro.api.lib.base.BaseFragmentSocial;
import com.zaldaro.api.lib.domain.Authorize;
import com.zaldaro.api.lib.domain.BackgroundAudio;
import com.zaldaro.api.lib.domain.Meta;
import com.zaldaro.api.lib.domain.MetaResponse;
import com.zaldaro.api.lib.domain.Privacy;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.SocialNetwork;
import com.zaldaro.api.lib.domain.StoriesData;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.TinyUser;
import com.zaldaro.api.lib.domain.UploadTicket;
import com.zaldaro.api.lib.domain.UserData;
import com.zaldaro.api.lib.domain.ZaldaroUser;
import com.zaldaro.api.lib.sharing.TwitterLoginActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;

import org.apache.http.conn.ConnectTimeoutException;
import org.obdarix.photopicker.InstagramPickerActivity;
import org.obdarix.photopicker.VkPickerActivity;
import org.obdarix.util.image.ThumbSize;
import org.obdarix.util.misc.LongMap;
import org.obdarix.util.rest.JsonCall;
import org.obdarix.util.rest.exceptions.RestException;
import org.obdarix.util.rest.i18n.Localizator;

import twitter4j.User;

public class StoryService extends RequestManager
{
   public static final int MAX_LOAD_COUNT = 18;

   /**
    * fetchStories reads this flag with a default of true and then stores false. Only the first
    * fetch after install or logout, when the key is absent, counts as a relogin.
    */
   private static final String RELOGIN_KEY = "RELOGIN";

   private static final String ACCESS_TOKEN_KEY = "com.zaldaro.ACCESS_TOKEN";
   private static final String USER_KEY = "com.zaldaro.USER";

   private static final String AUTH_TAG = "AUTH";

   private static final int REQUEST_LOAD_STORIES = 1000;
   private static final int REQUEST_STORY = 1002;
   private static final int REQUEST_ROTATE = 1004;
   private static final int REQUEST_GET_STORY = 1007;
   private static final int REQUEST_ADD_SOCIAL = 1008;
   private static final int REQUEST_REMOVE_SOCIAL = 1009;

   /**
    * The shared object returned by getInstance, created with the no-argument constructor when the
    * class loads.
    */
   private static StoryService instance = new StoryService();

   /**
    * Set by loadSession so stored preferences are read at most once per object.
    */
   private boolean initialized;

   /**
    * Ids of stories changed locally. Access is guarded by locking on this set, and saveCache
    * writes it to modified.json.
    */
   private final Set<Long> modifiedIds = new HashSet<Long>();
   /**
    * Maps story id to story in key order. Changes are made while holding this map's lock, and the
    * same object is handed to listeners.
    */
   final SortedMap<Long, Story> stories = new LongMap<Story>();
   /**
    * LoadStoriesTask fetches from the server only while this is true and clears it after a fetch.
    * fetchStories sets it when the requested range differs from the stored one.
    */
   boolean needLoad = true;

   /**
    * Offline ids count down from minus the current time, so they are negative. If the clock read
    * 5000, offline stories would get -5000, then -5001. fetchStories sends paging bounds only for
    * ids of zero or more.
    */
   long nextOfflineId = -Math.abs(System.currentTimeMillis());
   /**
    * True until LoadStoriesTask first runs and restores the disk cache; logout sets it again.
    */
   boolean firstLoad = true;

   /**
    * Empty until a session is loaded or signed in; logout sets it to null. randomKey treats both
    * as no token.
    */
   private String accessToken = "";
   private ZaldaroUser user = null;
   /**
    * Set by loadCache and cleared by reset, so ensureLoaded reads the files again after a reset.
    */
   private boolean restored = false;

   final String apiUrl;

   public StoryService()
   {
      super(ServerConfig.getApiUrl());
      String slidelegend = ServerConfig.getSlideLegendUrl();
      // apiUrl always ends with a slash so paths such as "api/upload/rotate" can be appended
      // directly.
      this.apiUrl = slidelegend.endsWith("/")?slidelegend:slidelegend + "/";}

   public StoryService(ZaldaroUser user)
   {
      this();
      this.user = user;
      AnalyticsHelper.logInfo("CONSTRUCTOR", JsonMapper.toJson(this.user));
   }

   protected static SharedPreferences getPreferences(Context context)
   {
      return PreferenceManager.getDefaultSharedPreferences(context);
   }

   /**
    * Every call goes through loadSession, but only the first does any work because of the
    * initialized flag; that call needs a context for preferences.
    */
   public static StoryService getInstance(Context context)
   {
      instance.loadSession(context);
      return instance;
   }

   /**
    * When TwitterHelper returns no user, the pair carries only its error text. Otherwise the
    * stored token becomes accessToken and the token secret becomes oauthToken.
    */
   public static Pair<SocialNetwork, String> getTwitterNetwork(Context context)
   {
      SocialNetwork network = new SocialNetwork();
      Pair<User, String> pair = TwitterHelper.getTwitterUser(context);
      if (pair.first == null)
      {
         return new Pair<SocialNetwork, String>(null, pair.second);}

      User twitterUser = pair.first;

      network.type = SocialNetwork.Type.twitter.toString();
      network.accessToken = TwitterHelper.getToken(context);
      network.oauthToken = TwitterHelper.getTokenSecret(context);
      network.fullName = twitterUser.getName();
      network.identifier = String.valueOf(twitterUser.getId());
      network.profileImageUrl = twitterUser.getProfileImageURL();
      network.screenName = twitterUser.getScreenName();

      return new Pair<SocialNetwork, String>(network, null);
   }

   public static Pair<SocialNetwork, String> getVkNetwork(VKApiUserFull user)
   {
      try
      {
         SocialNetwork network = new SocialNetwork();

         network.type = SocialNetwork.Type.vkontakte.toString();

         // If no token is available, the dereferences below throw and the catch returns the
         // exception message as the error.
         VKAccessToken vkToken = VKSdk.getAccessToken();

         network.fullName = user.first_name + " " + user.last_name;
         network.identifier = String.valueOf(user.id);
         network.profileImageUrl = user.photo_50;
         network.screenName = user.screen_name;
         network.accessToken = vkToken.accessToken;
         network.oauthToken = vkToken.secret;

         AnalyticsHelper.logDebug("VK", "VK social: " + JsonMapper.toJson(network));

         return new Pair<SocialNetwork, String>(network, null);
      }
      catch (Exception e)
      {
         AnalyticsHelper.logError("VKError", e.getMessage(), e);
         return new Pair<SocialNetwork, String>(null, e.getMessage());
      }
   }

   /**
    * The active Facebook session's token is preferred over the one in auth, and oauthToken is left
    * null. The profile image URL is built from the user id, and the screen name repeats the full
    * name.
    */
   public static Pair<SocialNetwork, String> getFacebookNetwork(FacebookAuth auth)
   {
      GraphUser guser = auth.getUser();
      SocialNetwork network = new SocialNetwork();
      network.type = SocialNetwork.Type.facebook.toString();

      Session session = Session.getActiveSession();
      if (session != null)
      {
         network.accessToken = session.getAccessToken();}
      else
      {
         network.accessToken = auth.getToken();
      }
      network.oauthToken = null;

      network.fullName = guser.getName();
      String id = guser.getId();
      network.identifier = String.valueOf(id);
      network.profileImageUrl = "https://graph.facebook.com/" + id + "/picture";
      network.screenName = network.fullName;
      return new Pair<SocialNetwork, String>(network, null);
   }

   public static Pair<SocialNetwork, String> getTumblrNetwork(TumblrAuth auth)
   {
      SocialNetwork network = new SocialNetwork();

      List<PhotoItem> items = auth.photoSet.getItems();
      // With no photo items the avatar falls back to a fixed default image; otherwise the first
      // item's getUrl(96) is used. Name, identifier and screen name all come from the photo set's
      // name.
      String url = (null == items || 0 == items.size())
         ? "https://secure.assets.tumblr.com/images/default_avatar/cone_open_96.png" : items.get(0).getUrl(96);

      network.type = SocialNetwork.Type.tumblr.toString();
      network.accessToken = auth.tokenKey;
      network.oauthToken = auth.tokenSecret;
      network.fullName = auth.photoSet.getName();
      network.identifier = auth.photoSet.getName();
      network.profileImageUrl = url;
      network.screenName = auth.photoSet.getName();
      return new Pair<SocialNetwork, String>(network, null);
   }

   /**
    * Instagram networks arrive already built, so they are only wrapped with a null error.
    */
   public static Pair<SocialNetwork, String> wrapNetwork(SocialNetwork network)
   {
      return new Pair<SocialNetwork, String>(network, null);
   }

   /**
    * Reads the token and the user JSON from default preferences into the shared instance, and only
    * when a token entry exists. If the user JSON fails to parse, user stays null and the exception
    * is only printed.
    */
   public void loadSession(Context context)
   {
      if (initialized){
         return;}

      initialized = true;
      SharedPreferences preferences = getPreferences(context);

      // A stored user without a token entry is ignored.
      if (preferences != null && preferences.contains(ACCESS_TOKEN_KEY))
      {
         instance.accessToken = preferences.getString(ACCESS_TOKEN_KEY, "");

         instance.user = null;
         try
         {
            instance.user = new JsonMapper<ZaldaroUser>(new TypeReference<ZaldaroUser>()
            {}).fromJson(preferences.getString(USER_KEY, "{}"));
            AnalyticsHelper.logInfo("INIT", JsonMapper.toJson(instance.user));
            // Restores the cached stories as soon as a session is found, so the map is filled
            // before the first fetch.
            ensureLoaded(context);
         }
         catch (JsonParseException e)
         {
            e.printStackTrace();
         }
         catch (JsonMappingException e)
         {
            e.printStackTrace();
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
   }

   /**
    * Writes the token and user together and commits synchronously on the caller's thread. JSON
    * errors propagate to the caller.
    */
   void saveSession(Context context) throws JsonProcessingException
   {
      SharedPreferences.Editor editor = getPreferences(context).edit();
      editor.putString(ACCESS_TOKEN_KEY, accessToken);
      editor.putString(USER_KEY, JsonMapper.createMapper().writeValueAsString(user));
      editor.commit();
   }

   public String addSocialAccount(Context context, SocialNetwork.Type type, Object value, Listener listener)
   {
      return new AddSocialTask(this, context, REQUEST_ADD_SOCIAL, type, context, value, listener).taskId;
   }

   // the delay is not applied, the runnable is posted right away
   void postToMain(Runnable runnable, int delay)
   {
      mainHandler.post(runnable);
   }

   public String removeSocialAccount(Context context, SocialNetwork network, Listener listener)
   {
      return new RemoveSocialTask(this, context, REQUEST_REMOVE_SOCIAL, context, network, listener).taskId;
   }

   public String removeProfilePicture(Context context, Listener listener)
   {
      return new RemoveProfilePictureTask(this, context, REQUEST_REMOVE_SOCIAL, context, listener).taskId;
   }

   /**
    * Clears the token, both cache files, all in-memory stories and modified ids, and the relogin
    * flag, so the next fetchStories counts as a relogin. The stored user JSON is left in
    * preferences, and loadSession does not run again on this object.
    */
   public void logout(Context context)
   {
      accessToken = null;
      firstLoad = true;

      deleteCacheFiles(context);

      reset();

      SharedPreferences.Editor editor = getPreferences(context).edit();
      editor.remove(ACCESS_TOKEN_KEY);
      editor.remove(RELOGIN_KEY);
      editor.commit();
   }

   private void deleteCacheFiles(Context context)
   {
      deleteFile(getCacheFile(context, "stories.json"));
      deleteFile(getCacheFile(context, "modified.json"));
   }

   /**
    * The result of delete is ignored, so a file that does not exist causes no error.
    */
   private void deleteFile(String file)
   {
      new File(file).delete();
   }

   /**
    * True only when a non-empty token is held.
    */
   public boolean randomKey()
   {
      return accessToken != null && 0 < accessToken.length();
   }

   /**
    * Writes stories to stories.json and modified ids to modified.json, each serialized with
    * BundleUtils under its own lock. It returns false at the first file that cannot be opened or
    * written. If the second file fails, the first one has already been written.
    */
   public boolean saveCache(Context context)
   {
      FileOutputStream output = null;
      try
      {
         try
         {
            output = new FileOutputStream(getCacheFile(context, "stories.json"));
         }
         catch (IOException exc)
         {
            return false;
         }

         try
         {
            synchronized (stories)
            {
               output.write(BundleUtils.toByteArray(stories.values().toArray(new Story[0])));
            }
         }
         catch (IOException exc)
         {
            return false;
         }
      }
      finally
      {
         // The stream is closed on the early returns as well; output is then reused for the second
         // file.
         CommonUtils.closeQuietly(output);
      }

      try
      {
         try
         {
            output = new FileOutputStream(getCacheFile(context, "modified.json"));
         }
         catch (IOException exc)
         {
            return false;
         }

         try
         {
            synchronized (modifiedIds)
            {
               output.write(BundleUtils.toByteArray(modifiedIds.toArray(new Long[0])));
            }
         }
         catch (IOException exc)
         {
            return false;
         }
      }
      finally
      {
         CommonUtils.closeQuietly(output);
      }

      return true;
   }

   public boolean loadCache(Context context) throws IOException
   {
      // && short-circuits, so a failed stories read skips the modified ids; restored is set either
      // way.
      boolean result = loadStories(context) && loadModified(context);

      restored = true;

      return result;
   }

   /**
    * Calls reset before reading, so a failed read leaves the map empty. A missing file counts as
    * success, while a null decode or an IOException returns false.
    */
   protected boolean loadStories(Context context)
   {
      FileInputStream input = null;
      try
      {
         String filename = getCacheFile(context, "stories.json");
         reset();

         File file = new File(filename);
         if (!file.isFile())
         {
            return true;
         }

         try
         {
            input = new FileInputStream(filename);

            byte[] buffer = new byte[(int)file.length()];
            input.read(buffer);

            Story[] stories_ = (Story[])BundleUtils.fromByteArray(buffer);
            if (null == stories_)
            {
               return false;
            }

            synchronized (stories)
            {
               for (Story story : stories_)
               {
                  if (story == null)
                  {
                     continue;
                  }
                  Long storyId = story.storyId;
                  setMaxId(storyId);
                  setMinId(storyId);
                  stories.put(storyId, story);
                  // Restored stories are also handed to StoryService2, as LoadStoriesTask does for
                  // fetched ones.
                  StoryService2.saveStory(story);
               }
            }
         }
         catch (IOException exc)
         {
            return false;
         }
      }
      finally
      {
         CommonUtils.closeQuietly(input);
      }

      return true;
   }

   /**
    * Adds the stored ids to the set without clearing it first; a missing file counts as success.
    */
   protected boolean loadModified(Context context)
   {
      FileInputStream input = null;
      try
      {
         String filename = getCacheFile(context, "modified.json");

         File file = new File(filename);
         if (!file.isFile())
         {
            return true;}

         try
         {
            input = new FileInputStream(filename);

            byte[] buffer = new byte[(int)file.length()];
            input.read(buffer);

            Long[] ids = (Long[])BundleUtils.fromByteArray(buffer);
            if (null == ids)
            {
               return false;
            }
            synchronized (modifiedIds)
            {
               for (Long i : ids)
               {
                  modifiedIds.add(i);
               }
            }
         }
         catch (IOException exc)
         {
            return false;
         }
      }
      finally
      {
         CommonUtils.closeQuietly(input);
      }

      return true;
   }

   protected String getCacheFile(Context context, String name)
   {
      return ServerConfig.getAppDirPath(context) + File.separator + name;
   }

   /**
    * Builds the query for LoadStoriesTask and decides whether the server must be asked. For
    * example, with a stored range of 10..50, a call with minId 10, maxId 50 and reload false
    * matches no condition, so needLoad keeps its value and the query is just count=N. With maxId
    * 40 the range differs, needLoad becomes true and the query gains &since_id=10&max_id=40.
    */
   public String fetchStories(Context context, ZaldaroUser user, boolean reload, Long minId, Long maxId, int count,
      boolean offline, Listener listener)
   {
      // Both the current user and user must be non-null here; ownStories chooses the endpoint in
      // LoadStoriesTask.
      boolean ownStories = getInstance(context).getUser().username.equals(user.username);

      SharedPreferences prefs = getPreferences(context);
      boolean relogin = prefs.getBoolean(RELOGIN_KEY, true);
      if (relogin)
      {
         SharedPreferences.Editor editor = prefs.edit();
         editor.putBoolean(RELOGIN_KEY, false);
         editor.commit();
      }

      AnalyticsHelper.logInfo("Service", "load_stories, reload: " + reload + ", since: " + minId + ", max: " + maxId
         + ", count: " + count + ", offline: " + offline + ", relogin: " + relogin);

      String query = "";

      query += "count=" + count;

      // A reload forgets the stored range, so the condition below holds and no since_id or max_id
      // is sent.
      if (reload)
      {
         this.minId = null;
         this.maxId = null;
      }

      // When both requested ids are null and a stored range exists, nothing here sets needLoad.
      if (reload || null == this.minId || null == this.maxId
      || null != minId && null == maxId
      || null == minId && null != maxId
      || null != minId && null != maxId && (!minId.equals(this.minId) || !maxId.equals(this.maxId)))
      {
         needLoad = true;
         if (!reload)
         {
            // Negative ids, such as those of offline stories, are never sent as paging bounds.
            if (null != minId && 0 <= minId)
            {
               query += "&since_id=" + minId;
            }

            if (null != maxId && 0 <= maxId)
            {
               query += "&max_id=" + maxId;
            }
         }
      }

      return new LoadStoriesTask(this, context, REQUEST_LOAD_STORIES, offline, context, relogin, reload, query,
         ownStories, user, listener).taskId;
   }

   public String getStory(Context context, String storyId, Listener listener)
   {
      return new GetStoryTask(this, context, REQUEST_GET_STORY, context, storyId, listener).taskId;
   }

   /**
    * Each of the three media tickets is replaced by what SlideUtils.refreshTicketFrom returns for
    * it from the open store.
    */
   protected void prepareSlide(TicketStore connection, Slide slide)
   {
      slide.video = SlideUtils.refreshTicketFrom(connection, slide.video);
      slide.audio = SlideUtils.refreshTicketFrom(connection, slide.audio);
      slide.image = SlideUtils.refreshTicketFrom(connection, slide.image);
   }

   /**
    * Creates a BackgroundAudio when it is missing, so its ticket can always be refreshed.
    */
   protected void prepareStory(TicketStore connection, Story story)
   {
      if (null == story.backgroundAudio)
      {
         story.backgroundAudio = new BackgroundAudio();
      }

      story.backgroundAudio.ticket = SlideUtils.refreshTicketFrom(connection, story.backgroundAudio.ticket);
   }

   /**
    * Gives the story a fresh negative id and an "offline:" uid, and stamps it with the current
    * user and time. Missing settings get defaults: user data allowing comments, shares and votes,
    * privacy "private", and "none" for comment and vote privacy. The story is then stored and
    * marked modified, which writes the cache and notifies id listeners; the live map is returned.
    */
   public SortedMap<Long, Story> addOfflineStory(Context context, Story story, String title)
   {
      story.storyId = nextOfflineId--;
      story.title = title;
      story.uid = "offline:" + UUID.randomUUID().toString();
      story.user = new TinyUser();

      // getUser must return a signed-in user here.
      ZaldaroUser userX = getUser();

      story.user.profilePicture = userX.profilePicture;
      story.user.username = userX.username;

      story.updatedTime = System.currentTimeMillis();

      if (null == story.userData)
      {
         story.userData = new UserData();
         story.userData.canBeCommented = true;
         story.userData.canBeShared = true;
         story.userData.canBeVoted = true;
      }

      if (null == story.privacy)
      {
         story.privacy = new Privacy();
         story.privacy.value = "private";
      }

      if (null == story.commentsPrivacy)
      {
         story.commentsPrivacy = new Privacy();
         story.commentsPrivacy.value = "none";
      }

      if (null == story.votesPrivacy)
      {
         story.votesPrivacy = new Privacy();
         story.votesPrivacy.value = "none";
      }

      synchronized (stories)
      {
         stories.put(story.storyId, story);
         StoryService2.saveStory(story);
      }

      markModified(context, story);

      return stories;
   }

   /**
    * Runs on getHandler's handler, not as a ScheduledTask, so no task id is returned. On success
    * the server's story replaces the local one, whose id may differ, for example an offline -5000
    * becoming a server id. The upload and media tickets are then refreshed. The listener is called
    * directly from that runnable, not through postToMain.
    */
   public void publishStory(final Context context, final Story story, final String[] keys,
      final UploadTicket[] uploads, final Listener listener)
   {
      getHandler(context).post(new Runnable()
         {
         @Override
         public void run()
         {
            // The old id is kept because the returned story can carry a different one and the old
            // entry must be removed.
            Long oldId = story.storyId;
            List<Story> stories;

            JsonCall call = new JsonCall(context);
            try
            {
               List<Story> list = new ArrayList<Story>();
               list.add(story);

               // The title is changed on the local story object itself, not only in the request.
               if (null == story.title)
               {
                  story.title = "";
               }

               StoriesData data = call.post(getBaseUrl() + "stories/native/", new TypeReference<StoriesData>()
               {}, new Story[]{
                  story}, new Headers.Builder().add("Authorization", "Bearer " + getAccessToken()).build()).result;
               stories = data.stories;

               Meta meta = data.meta;
               if (meta != null && !meta.code.equals("200"))
               {
                  AnalyticsHelper.logError("API", "Meta Error: " + meta.code + ", " + meta.errorMessage);

                  if (listener != null)
                  {
                     listener.onStoryLoaded(null, null, context.getString(R.string.api_error));
                  }
                  return;
               }
            }
            catch (Exception e)
            {
               AnalyticsHelper.logError("Zaldaro", "publish story exception", e);
               if (listener != null)
               {
                  // Non-REST failures give the listener a null message along with the null story.
                  listener.onStoryLoaded(null, null, e instanceof RestException ? e.getMessage() : null);
               }
               return;
            }
            finally
            {
               call.reset();
            }

            if (null != stories)
            {
               // Extra stories in the response are logged and ignored; only the first is used.
               if (1 < stories.size())
               {
                  AnalyticsHelper.logError("Zaldaro", "1 < _stories.size()");
               }

               Story story1 = stories.isEmpty() ? null : stories.get(0);
               if (null == story1)
               {
                  AnalyticsHelper.logError("Zaldaro", "null story.");
                  if (listener != null)
                  {
                     listener.onStoryLoaded(null, null, context.getString(R.string.api_error));
                  }
                  return;
               }

               // Remove, put and the ticket-state copy happen under one lock, so readers that take
               // the lock see either the old entry or the new one. oldStory is null when the id
               // was not in the map.
               synchronized (StoryService.this.stories)
               {
                  Story oldStory = StoryService.this.stories.remove(oldId);
                  StoryService2.removeStory(oldId);
                  StoryService.this.stories.put(story1.storyId, story1);
                  SlideUtils.copyTicketStates(story1, oldStory);
                  StoryService2.saveStory(story1);
                  // unmarkModified saves the cache, so the file holds the server's story rather
                  // than the local one.
                  unmarkModified(context, oldId);
               }

               TicketStore connection = null;
               try
               {
                  connection = TicketStore.open(context);

                  // The upload tickets are written to the store before the story's and slides'
                  // tickets are refreshed from it.
                  uploadTickets(connection, keys, uploads);
                  prepareStory(connection, story1);

                  for (Slide slide : story1.slides)
                  {
                     prepareSlide(connection, slide);
                  }
               }
               finally
               {
                  TicketStore.closeDatabase(connection);
               }

               if (listener != null)
               {
                  listener.onStoryLoaded(story1, StoryService.this.stories, null);
               }
            }
         }
      });
   }

   /**
    * keys and uploadTickets are parallel arrays: entry i of each forms a pair, and a pair with a
    * null on either side is skipped. uploadTickets must be at least as long as keys.
    */
   protected void uploadTickets(TicketStore store, String[] keys, UploadTicket[] uploadTickets)
   {
      int index = 0;
      for (String key : keys)
      {
         UploadTicket ticket = uploadTickets[index];
         if (key != null && ticket != null)
         {
            store.updateTicket(key, ticket);
         }
         ++index;
      }
   }

   public String removeStory(Context context, Story story, Listener listener)
   {
      return new RemoveStoryTask(this, context, REQUEST_STORY, context, story, listener).taskId;
   }

   public Story findStory(long storyId)
   {
      synchronized (stories)
      {
         return stories.get(storyId);
      }
   }

   /**
    * Returns null for an empty map instead of the NoSuchElementException that firstKey would
    * throw.
    */
   public Long getFirstStoryId()
   {
      synchronized (stories)
      {
         if (null == stories || 0 == stories.size()){
            return null;}
         return stories.firstKey();
      }
   }

   /**
    * This is the live map; callers lock on it when iterating.
    */
   public SortedMap<Long, Story> getStories()
   {
      return stories;
   }

   public String getAccessToken()
   {
      return accessToken;
   }

   public ZaldaroUser getUser()
   {
      return user;
   }

   public String getThumbnail(Context context, Slide slide, String url, ThumbSize thumbSize, boolean tryLocal,
      Listener listener)
   {
      // The url doubles as the cache key. The caller gets the task's key, which the listener
      // callback carries back.
      return new LoadThumbnailTask(this, context, "GET_THUMBNAIL", context, thumbSize, tryLocal, slide, url,
         listener).key;
   }

   public String getLargeImage(Context context, Slide slide, String imageUrl, boolean tryLocal, Listener listener)
   {
      return new LoadLargeImageTask(this, context, "get_large", context, slide, imageUrl, tryLocal, listener).key;
   }

   public String rotateUpload(Context context, UploadTicket uploadTicket, int angle, Listener listener)
   {
      return new RotateUploadTask(this, context, REQUEST_ROTATE, context, angle, uploadTicket, listener).taskId;
   }

   /**
    * Returns the new token, or null on a non-200 meta, a response without session data, or any
    * exception. On success the linked networks' tokens are synced and the session saved.
    */
   public String signIn(Context context, String username, String password)
   {
      JsonCall call = new JsonCall(context);

      try
      {
         Authorize authorize;
         authorize = call.post(getBaseUrl() + "Account/Authorize", new TypeReference<Authorize>()
            {}, new String[]{
            "client_id", "YOUR_CLIENT_ID",
            "client_secret", "YOUR_CLIENT_SECRET",
            "username", username,
            "password", password}).result;

         Authorize r = authorize;

         if (r.meta != null && !r.meta.code.equals("200"))
         {
            AnalyticsHelper.logError(AUTH_TAG, "Meta Error 1: " + r.meta.errorMessage);
            return null;
         }

         if (null != r.data && null != r.data.session)
         {
            accessToken = r.data.session.accessToken;
            user = r.data.user;

            AnalyticsHelper.logInfo("SIGNIN", JsonMapper.toJson(user));

            updateSocialNetworks(context, user);
            saveSession(context);
            return accessToken;
         }
      }
      catch (Exception exc)
      {
         AnalyticsHelper.logError(AUTH_TAG, "Exception", exc);
      }
      finally
      {
         call.reset();
      }
      return null;
   }

   /**
    * Only twitter, facebook, vkontakte, tumblr and instagram entries are synced; other types are
    * skipped.
    */
   private void updateSocialNetworks(Context context, ZaldaroUser user)
   {
      for (SocialNetwork network : user.socialNetworks)
      {
         switch (SocialNetwork.parseType(network.type))
         {
         case twitter:
            syncTwitter(context, network);
            break;

         case facebook:
            syncFacebook(context, network);
            break;

         case vkontakte:
            syncVk(context, network);
            break;

         case tumblr:
            syncTumblr(context, network);
            break;

         case instagram:
            syncInstagram(context, network);
            break;

         default:
            break;
         }
      }
   }

   private void syncTumblr(Context context, SocialNetwork network)
   {
      if (null != network && null != network.accessToken && null != network.oauthToken)
      {
         TumblrLoginDialog.saveTokens(context, network.accessToken, network.oauthToken);
      }
   }

   /**
    * A stored VK token is replaced only when none exists, it has no user id, or it belongs to a
    * different user id. The new token is saved with EXPIRES_IN "0".
    */
   private void syncVk(Context context, SocialNetwork network)
   {
      if (null != network && null != network.accessToken && null != network.identifier)
      {
         VKAccessToken token = VKAccessToken.tokenFromSharedPreferences(context, VkPickerActivity.accessTokenKey);
         if (token == null ||
            token.userId == null ||
            !token.userId.equals(network.identifier))
         {
            Map<String, String> tokens = new HashMap<String, String>();
            tokens.put(VKAccessToken.ACCESS_TOKEN, network.accessToken);
            tokens.put(VKAccessToken.EXPIRES_IN, "0");
            tokens.put(VKAccessToken.USER_ID, network.identifier);

            VKAccessToken.tokenFromParameters(tokens).saveTokenToSharedPreferences(context,
               VkPickerActivity.accessTokenKey);
         }
      }
   }

   private void syncInstagram(Context context, SocialNetwork network)
   {
      if (null != network && null != network.accessToken)
      {
         InstagramPickerActivity.saveToken(context, network.accessToken);
      }
   }

   private void syncTwitter(Context context, SocialNetwork network)
   {
      if (null != network && null != network.accessToken && null != network.oauthToken)
      {
         TwitterLoginActivity.saveTokens(context, network.accessToken, network.oauthToken);
      }
   }

   /**
    * Replaces Facebook's cached token only when it differs from the server's. The current Facebook
    * session is logged out and the cache cleared first. The new token is saved with WEB_VIEW
    * source, the app's read permissions and a 30-day expiry: 30L*24*3600*1000 = 2,592,000,000 ms
    * from now. The L suffix keeps the product in long, because it exceeds the int range.
    */
   private void syncFacebook(Context context, SocialNetwork network)
   {
      if (null != network && null != network.accessToken)
      {
         Context appContext;

         // The application context is preferred, with the given context used if it is null.
         appContext = context.getApplicationContext();
         if (null == appContext)
         {
            appContext = context;
         }

         TokenCachingStrategy strategy = new SharedPreferencesTokenCachingStrategy(appContext);
         String cachedToken = TokenCachingStrategy.getToken(strategy.load());
         if (null == cachedToken || !cachedToken.equals(network.accessToken))
         {
            BaseFragmentSocial.logoutFacebook();
            strategy.clear();

            Bundle bundle = new Bundle();
            TokenCachingStrategy.putToken(bundle, network.accessToken);
            TokenCachingStrategy.putExpirationMilliseconds(bundle, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
            TokenCachingStrategy.putSource(bundle, AccessTokenSource.WEB_VIEW);
            List<String> permissions = new ArrayList<String>(FacebookConstants.READ_PERMISSIONS.length);
            for (String permission : FacebookConstants.READ_PERMISSIONS)
            {
               permissions.add(permission);
            }
            TokenCachingStrategy.putPermissions(bundle, permissions);

            strategy.save(bundle);
         }
      }
   }

   /**
    * Carries the Facebook user and token into getFacebookNetwork.
    */
   public static class FacebookAuth
   {
      private GraphUser account;
      private String accessToken;

      public FacebookAuth(GraphUser user, String token)
      {
         setUser(user);
         setToken(token);
      }

      public GraphUser getUser()
      {
         return account;
      }

      public void setUser(GraphUser user)
      {
         this.account = user;
      }

      public String getToken()
      {
         return accessToken;
      }

      public void setToken(String token)
      {
         this.accessToken = token;
      }
   }

   /**
    * Input for getTumblrNetwork: photoSet supplies the name and avatar, and tokenKey and
    * tokenSecret become the network's token pair.
    */
   public static class TumblrAuth
   {
      public String tokenKey;
      public String tokenSecret;
      public String accessToken;
      public PhotoSet photoSet;
   }

   /**
    * Calls onIdChanged with this id on every registered listener through notifyListeners.
    */
   public void notifyListener(final Long storyId)
   {
      notifyListeners(new ListenerVisitor()
         {
         @Override
         public void visit(Listener listener)
         {
            listener.onIdChanged(storyId);
         }
      });
   }

   /**
    * When tryLocal is set, tries the slide's local media at 1024x1024, then the ImageCache at the
    * same size, and returns null if both fail. Unlike the thumbnail path, the result is a plain
    * BitmapDrawable and is not put back into the cache.
    */
   public Drawable loadImage(Context context, Slide slide, String url, boolean tryLocal, ImageResult result)
   {
      Drawable bitmap = null;

      if (tryLocal)
      {
         bitmap = SlideUtils.loadLocalThumbnail(context, slide, 1024, 1024, result, false);
      }

      if (null == bitmap)
      {
         if (ImageCache.getInstance(context).loadImage(context, url, 1024, 1024, result))
         {
            bitmap = new BitmapDrawable(context.getResources(), result.bitmap);
         }
         else
         {
            AnalyticsHelper.logDebug("Service.get_large", "null == bitmap...");
         }
      }
      else
      {
         AnalyticsHelper.logDebug("load_large", "Image LOCAL: [" + slide.text + "]");
      }

      return bitmap;
   }

   /**
    * The server response is returned even when meta reports an error, so callers must check meta;
    * only exceptions return null. The token and user are stored only when session data is present.
    */
   public Authorize register(Context context, String email, String username, String password)
   {
      JsonCall call = new JsonCall(context);

      Authorize r;
      try
      {
         Authorize authorize = call.post(getBaseUrl() + "Account/Register", new TypeReference<Authorize>()
            {}, new String[]{
            "client_id", "YOUR_CLIENT_ID",
            "client_secret", "YOUR_CLIENT_SECRET",
            "username", username,
            "email", email,
            "password", password}).result;
         r = authorize;
         if (r.meta != null && !r.meta.code.equals("200"))
         {
            AnalyticsHelper.logError(AUTH_TAG, "Meta Error 2: " + r.meta.errorMessage);
         }
         else if (null != r.data && null != r.data.session)
         {
            accessToken = r.data.session.accessToken;
            user = r.data.user;

            updateSocialNetworks(context, user);

            AnalyticsHelper.logInfo("REGISTER", JsonMapper.toJson(user));

            saveSession(context);
         }
      }
      catch (Exception exc)
      {
         AnalyticsHelper.logError(AUTH_TAG, "Exception", exc);
         return null;
      }
      finally
      {
         call.reset();
      }

      return r;
   }

   /**
    * Adds the id, saves both cache files and notifies listeners. A failed save shows a Toast, so
    * this must run on a thread that has a Looper.
    */
   public void markModified(Context context, Story story)
   {
      if (null == story)
      {
         AnalyticsHelper.logError("Service", "null story");
         return;
      }

      AnalyticsHelper.logInfo("MODIFIED", "start...");
      synchronized (modifiedIds)
      {
         modifiedIds.add(story.storyId);
      }
      AnalyticsHelper.logInfo("MODIFIED", "added...");
      if (!saveCache(context))
      {
         AnalyticsHelper.logError("MODIFIED", "!saved");
         Toast.makeText(context, R.string.unable_to_save_offline, Toast.LENGTH_LONG).show();
      }
      else
      {
         AnalyticsHelper.logInfo("MODIFIED", "saved...");
      }
      notifyListener(story.storyId);
      AnalyticsHelper.logInfo("MODIFIED", "done.");
   }

   public boolean isModified(Story item)
   {
      if (null == item)
      {
         AnalyticsHelper.logError("Service", "is_modified: null");
         return false;
      }

      synchronized (modifiedIds)
      {
         return modifiedIds.contains(item.storyId);
      }
   }

   public boolean hasModified()
   {
      synchronized (modifiedIds)
      {
         return 0 < modifiedIds.size();
      }
   }

   /**
    * An id that is not in the set still causes a save and a notification; a failed save shows a
    * Toast, as in markModified.
    */
   public void unmarkModified(Context context, Long uid)
   {
      synchronized (modifiedIds)
      {
         modifiedIds.remove(uid);
      }
      if (!saveCache(context))
      {
         Toast.makeText(context, R.string.unable_to_save_offline, Toast.LENGTH_LONG).show();
      }

      notifyListener(uid);
   }

   /**
    * Clears in-memory state only; the cache files stay until the next saveCache. Resetting
    * restored makes ensureLoaded read the files again.
    */
   protected void reset()
   {
      synchronized (stories)
      {
         stories.clear();
      }
      synchronized (modifiedIds)
      {
         modifiedIds.clear();
      }
      minId = null;
      maxId = null;
      restored = false;
   }

   /**
    * onSuccess serves sign-in. onRegisteredOrAuthorized serves register and authorize for both outcomes: a
    * non-null id means success.
    */
   public static interface SocialAuthListener
   {
      void onSuccess(String id, String errorMessage, SocialNetwork network);

      void onRegisteredOrAuthorized(String id, String errorMessage, SocialNetwork network);
   }

   /**
    * Returns null on success, or an error text otherwise. Connectivity failures give the localized
    * network message; any other exception, including one thrown by checkMeta, gives its own
    * message.
    */
   public String forgotPassword(Context context, String email)
   {
      String errorMessage = null;

      JsonCall call = new JsonCall(context);

      try
      {
         MetaResponse r = call.post(getBaseUrl() + "Account/ForgotPassword", new TypeReference<MetaResponse>()
            {}, new String[]{
            "client_id", "YOUR_CLIENT_ID",
            "client_secret", "YOUR_CLIENT_SECRET",
            "email", email}).result;

         checkMeta(r.meta);
      }
      catch (Exception exc)
      {
         if (NetworkErrors.isNetworkError(exc))
         {
            errorMessage = Localizator.getMessageFormat(Localizator.Id.network_error);}
         else
         {
            errorMessage = exc.getMessage();
         }
      }
      finally
      {
         call.reset();
      }

      return errorMessage;
   }

   /**
    * A story with no owner data counts as the user's own, whereas isOwner returns false in that
    * case.
    */
   public boolean isOwnStory(Story story)
   {
      return null == story || null == story.user || null == story.user.username
         || story.user.username.equals(getUser().username);
   }

   /**
    * Authorizes with only the social account, using a request path that ends with the network's
    * display name. Results go to onSuccess on the main thread, and listener must be non-null
    * because that call is not guarded.
    */
   public void signInWithSocial(final Context context, final SocialAuthListener listener, final SocialNetwork network)
   {
      getHandler(context).post(new Runnable()
         {
         // Carries failures as well as success; errorMessage is null only on success.
         void deliverSuccess(final String accessToken, final String errorMessage)
         {
            postToMain(new Runnable()
               {
               @Override
               public void run()
               {
                  listener.onSuccess(accessToken, errorMessage, network);
               }
            }, 50);
         }

         @Override
         public void run()
         {
            Authorize authorize;
            Authorize r;
            JsonCall call = new JsonCall(context);

            try
            {
               String[] bodyParams = new String[]{
                  "client_id", "YOUR_CLIENT_ID",
                  "client_secret", "YOUR_CLIENT_SECRET",
                  "identifier", network.identifier,
                  "screen_name", network.screenName,
                  "full_name", network.fullName,
                  "profile_image_url", network.profileImageUrl,
                  "access_token", network.accessToken,
                  "oauth_token", network.oauthToken};

               // only the parameter names are logged, the values hold secrets
               for (int index = 0; index < bodyParams.length; index += 2)
               {
                  AnalyticsHelper.logDebug("BODY", bodyParams[index]);
               }

               String name = network.getDisplayName();
               AnalyticsHelper.logDebug("Authorize", name);

               r = authorize = call.post(getBaseUrl() + "Account/Authorize/" + name, new TypeReference<Authorize>()
                  {}, bodyParams).result;

               AnalyticsHelper.logDebug("AuthorizeResult", JsonMapper.toJson(authorize));

               if (r.meta != null && !r.meta.code.equals("200"))
               {
                  // compareTo(...) == 0 is plain string equality here. These four codes give an
                  // empty-string id with the server message, while every other failure gives a
                  // null id.
                  if ("103.3".compareTo(r.meta.code) == 0
                     || "103.4".compareTo(r.meta.code) == 0
                     || "103.5".compareTo(r.meta.code) == 0
                     || "103.6".compareTo(r.meta.code) == 0)
                  {
                     deliverSuccess("", r.meta.errorMessage);
                  }
                  else
                  {
                     deliverSuccess(null, r.meta.errorMessage);
                  }
               }
               else if (null != r.data && null != r.data.session)
               {
                  accessToken = r.data.session.accessToken;
                  user = r.data.user;

                  AnalyticsHelper.logInfo("SIGNIN_SOCIAL", JsonMapper.toJson(user));

                  updateSocialNetworks(context, user);
                  saveSession(context);

                  AnalyticsHelper.sendEvent(context, "Login", name, "success");

                  deliverSuccess(accessToken, null);
               }
               else
               {
                  deliverSuccess(null, context.getResources().getString(R.string.some_error));
               }
            }

            catch (Exception exc)
            {
               AnalyticsHelper.logError(AUTH_TAG, "Exception", exc);
               deliverSuccess(null, context.getResources().getString(R.string.some_error));
            }
            finally
            {
               call.reset();
            }
         }
      });
   }

   /**
    * The outcome arrives through onRegisteredOrAuthorized: the id is the new token on success and null on failure.
    */
   public void registerWithSocial(final Context context, final SocialNetwork network, final SocialAuthListener listener,
      final String username, final String email, final String password)
   {
      getHandler(context).post(new Runnable()
         {
         void deliverError(final String id, final String errorMessage, final SocialNetwork newNetwork)
         {
            postToMain(new Runnable()
               {
               @Override
               public void run()
               {
                  listener.onRegisteredOrAuthorized(id, errorMessage, newNetwork);
               }
            }, 50);
         }

         @Override
         public void run()
         {
            Authorize authorize;
            try
            {
               // The request sends the account fields together with the social network's identity
               // and tokens.
               authorize = requestRegister(network, username, email, password);
               if (authorize.meta != null && !authorize.meta.code.equals("200"))
               {
                  deliverError(null, authorize.meta.errorMessage, network);
               }
               else if (null != authorize.data && null != authorize.data.session)
               {
                  accessToken = authorize.data.session.accessToken;
                  user = authorize.data.user;

                  AnalyticsHelper.logInfo("REGISTER_SOCIAL", JsonMapper.toJson(user));

                  updateSocialNetworks(context, user);
                  saveSession(context);

                  deliverError(accessToken, null, network);
               }
               else
               {
                  deliverError(null, context.getResources().getString(R.string.some_error), network);
               }
            }
            catch (Exception e)
            {
               AnalyticsHelper.logError(AUTH_TAG, "Exception", e);
               deliverError(null, context.getResources().getString(R.string.some_error), network);
            }
         }

         // Throws rather than catches; run's catch turns any failure into the generic some_error
         // text.
         Authorize requestRegister(SocialNetwork network, String username, String email, String password)
            throws ConnectTimeoutException,
            RestException,
            SocketException,
            UnknownHostException,
            JsonProcessingException
         {
            JsonCall call = new JsonCall(context);
            try
            {
               String[] bodyParams = new String[]{
                  "client_id", "YOUR_CLIENT_ID",
                  "client_secret", "YOUR_CLIENT_SECRET",
                  "username", username,
                  "email", email,
                  "password", password,
                  "identifier", network.identifier,
                  "screen_name", network.screenName,
                  "full_name", network.fullName,
                  "profile_image_url", network.profileImageUrl,
                  "access_token", network.accessToken,
                  "oauth_token", network.oauthToken};
               // only the parameter names are logged, the values hold secrets
               for (int index = 0; index < bodyParams.length; index += 2)
               {
                  AnalyticsHelper.logDebug("BODY", bodyParams[index]);
               }

               Authorize r = call.post(getBaseUrl() + "Account/Register/" + network.getDisplayName(),
                  new TypeReference<Authorize>()
                  {}, bodyParams).result;
               return r;
            }
            finally
            {
               call.reset();
            }
         }
      });
   }

   /**
    * Links a social account to an existing account by username and password. On success the sent
    * network replaces any entry of the same type in the user's list, then the tokens are synced
    * and the session saved. The outcome goes to onRegisteredOrAuthorized on the main thread.
    */
   public void authorizeWithSocial(final Context context, final SocialNetwork network,
      final SocialAuthListener listener, final String username, final String password)
   {
      getHandler(context).post(new Runnable()
         {
         void deliverError(final String id, final String errorMessage, final SocialNetwork newNetwork)
         {
            postToMain(new Runnable()
               {
               @Override
               public void run()
               {
                  listener.onRegisteredOrAuthorized(id, errorMessage, newNetwork);
               }
            }, 50);
         }

         @Override
         public void run()
         {
            try
            {
               Authorize authorize = requestAuthorize(network, username, password);
               AnalyticsHelper.logInfo("AUTHORIZE_RESULT", JsonMapper.toJson(authorize));
               if (authorize.meta != null && !authorize.meta.code.equals("200"))
               {
                  deliverError(null, authorize.meta.errorMessage, network);
               }
               else if (null != authorize.data && null != authorize.data.session)
               {
                  accessToken = authorize.data.session.accessToken;
                  user = authorize.data.user;

                  AnalyticsHelper.logInfo("AUTHORIZE_SOCIAL", JsonMapper.toJson(user));

                  // Merged before updateSocialNetworks, so the tokens just sent are among those
                  // synced to the SDKs and saved.
                  mergeSocialNetwork(user, network);

                  updateSocialNetworks(context, user);
                  saveSession(context);

                  deliverError(accessToken, null, network);
               }
               else
               {
                  deliverError(null, context.getResources().getString(R.string.some_error), network);
               }
            }
            catch (Exception e)
            {
               AnalyticsHelper.logError(AUTH_TAG, "Exception", e);
               deliverError(null, context.getResources().getString(R.string.some_error), network);
            }
         }

         // Only the first entry whose type string matches is removed before the new network is
         // appended. Every stored entry's type must be non-null, because equals is called on it.
         void mergeSocialNetwork(ZaldaroUser user, SocialNetwork network)
         {
            SocialNetwork net = null;
            for (SocialNetwork n : user.socialNetworks)
            {
               if (n.type.equals(network.type))
               {
                  net = n;
                  break;
               }
            }

            if (null != net)
            {
               user.socialNetworks.remove(net);
            }

            user.socialNetworks.add(network);
         }

         Authorize requestAuthorize(SocialNetwork network, String username, String password)
            throws ConnectTimeoutException,
            RestException,
            SocketException,
            UnknownHostException,
            JsonProcessingException
         {
            JsonCall call = new JsonCall(context);

            try
            {
               String[] bodyParams = new String[]{
                  "client_id", "YOUR_CLIENT_ID",
                  "client_secret", "YOUR_CLIENT_SECRET",
                  "username", username,
                  "password", password,
                  "identifier", network.identifier,
                  "screen_name", network.screenName,
                  "full_name", network.fullName,
                  "profile_image_url", network.profileImageUrl,
                  "access_token", network.accessToken,
                  "oauth_token", network.oauthToken};
               // only the parameter names are logged, the values hold secrets
               for (int index = 0; index < bodyParams.length; index += 2)
               {
                  AnalyticsHelper.logDebug("BODY", bodyParams[index]);
               }

               Authorize r = call.post(getBaseUrl() + "Account/Authorize/" + network.getDisplayName(),
                  new TypeReference<Authorize>()
                  {}, bodyParams).result;
               return r;
            }
            finally
            {
               call.reset();
            }
         }
      });
   }

   /**
    * Reads the disk cache only while restored is false. An IOException and an already restored
    * state both return true, so false means loadCache reported a failed read.
    */
   public boolean ensureLoaded(Context context)
   {
      if (!restored)
      {
         try
         {
            return loadCache(context);
         }
         catch (IOException exc)
         {
            return true;
         }
      }
      return true;
   }

   /**
    * Stores the story only when CommonUtils.isMatching accepts the current user's username and the
    * story's username. Both are read through the pair and must be non-null.
    */
   public void putStory(final Story story)
   {
      synchronized (stories)
      {
         if (CommonUtils.isMatching(new CommonUtils.MetadataPair()
            {
            @Override
            public String first()
            {
               return getUser().username;
            }

            @Override
            public String second()
            {
               return story.user.username;
            }
         }))
         {
            // Replaces any stored story with the same id, unlike updateStory, which copies only a
            // few fields.
            stories.put(story.storyId, story);
         }
      }
   }

   /**
    * Only counts and the liked flag are copied into the stored story. A story not in the map is
    * ignored, and a stored story without userData takes the incoming userData object.
    */
   public void updateStory(Story story)
   {
      synchronized (stories)
      {
         Story s = stories.get(story.storyId);
         if (null != s)
         {
            s.counts = story.counts;
            if (null != story.userData)
            {
               if (null == s.userData)
               {
                  s.userData = story.userData;
               }
               else
               {
                  s.userData.liked = story.userData.liked;
               }
            }
         }
      }
   }

   /**
    * The story and its owner's username must be non-null; TextUtils.equals also accepts a null
    * current username.
    */
   public boolean isOwner(Story story)
   {
      return null != story && null != story.user && null != story.user.username
         && TextUtils.equals(story.user.username, getUser().username);
   }
}
