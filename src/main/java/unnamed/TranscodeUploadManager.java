/*
 * Runs three authorized story API calls, fetching a story, setting or clearing a like, and
 * recording a view, each inside a ScheduledTask whose taskId is returned at once. Each task builds
 * a JsonCall with a bearer token from StoryService, checks the response meta and resets the call
 * in a finally block. Results reach the UploadCallback through mainHandler, with a null error on
 * success and a localized or exception-derived message on failure. Story loads and like changes
 * also merge the resulting story into the StoryService2 cache.
 */
package unnamed;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.okhttp.Headers;
import com.zaldaro.api.lib.domain.MetaResponse;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.UserData;
import com.zaldaro.api.lib.story.domain.StoryResponse;

import org.obdarix.util.rest.JsonCall;
import org.obdarix.util.rest.i18n.Localizator;

public class TranscodeUploadManager extends RequestManager
{
	/**
	 * Each method receives the taskId returned by the call that started the work, so a caller can
	 * match results to requests.
	 */
	public interface UploadCallback
	{
		void onStoryLoaded(String taskId, Story story, String error);
		void onLikeUpdated(String taskId, boolean liked, String error);
		void onTrackViewed(String taskId, String error);
	}

	/**
	 * Type codes passed to ScheduledTask to tell the three kinds of task apart.
	 */
	private static final int TYPE_LOAD_STORY = 2000;
	private static final int TYPE_LIKE = 2001;
	private static final int TYPE_TRACK_VIEW = 2002;

	public TranscodeUploadManager()
	{
		super(ServerConfig.getApiUrl());
	}

	public String loadStory(final Context context, final String storyId, final UploadCallback callback)
	{
		final StoryService storyService = StoryService.getInstance(context);
		return new ScheduledTask(context, TYPE_LOAD_STORY)
		{
			@Override
			public void run()
			{
				String error = null;
				Story story = null;
				try
				{
					synchronized (this)
					{
						final JsonCall jsonCall = new JsonCall(context);
						try
						{
							final StoryResponse response = jsonCall
								.get(
									getBaseUrl() + "stories/native/" + storyId,
									new TypeReference<StoryResponse>() {},
									new Headers.Builder().add("Authorization", "Bearer " + storyService.getAccessToken()).build())
									.result;
							// If checkMeta throws, the merge is skipped and the exception becomes
							// the callback's error.
							checkMeta(response.meta);

							story = StoryService2.mergeStory(context, response.story);
						}
						finally
						{
							jsonCall.reset();
						}
					}
				}
				catch(Exception e)
				{
					AnalyticsHelper.logError("LOAD_STORY", e.getMessage(), e);
					// Network failures become a localized message. Any other failure passes its
					// own message through, or its text when it has none.
					error = NetworkErrors.isNetworkError(e)
						? Localizator.getMessageFormat(Localizator.Id.network_error) : NetworkErrors.messageOf(e);
				}
				// Copied into finals because the posted Runnable can only capture effectively
				// final locals; story stays null whenever anything above threw.
				final Story resultStory = story;
				final String resultError = error;
				mainHandler.post(new Runnable()
				{
					public void run()
					{
						// A null callback is allowed: the request still runs and only the
						// notification is skipped.
						if(null != callback)
							callback.onStoryLoaded(taskId, resultStory, resultError);
					}
				});
			}
		}.taskId;
	}

	public String setLiked(final Context context, final String storyId, final boolean liked, final UploadCallback callback)
	{
		final StoryService storyService = StoryService.getInstance(context);
		return new ScheduledTask(context, TYPE_LIKE)
		{
			@Override
			public void run()
			{
				String error = null;
				try
				{
					synchronized (this)
					{
						final JsonCall jsonCall = new JsonCall(context);
						try
						{
							final String apiLike = getBaseUrl()
								+ "stories/" + storyId + "/likes";
							final TypeReference<StoryResponse> refStoryResponse =
								new TypeReference<StoryResponse>() {};
							final Headers headers = new Headers.Builder()
								.add("Authorization", "Bearer " + storyService.getAccessToken())
								.build();
							// Liking posts an empty form to the likes URL, and unliking sends
							// DELETE to the same URL.
							final StoryResponse response = (liked)
								? jsonCall.post(apiLike, refStoryResponse, new String[] {}, headers).result
								: jsonCall.delete(apiLike, refStoryResponse, null, headers).result;
							checkMeta(response.meta);
							// update cache
							final Story story = StoryService2.findStoryByUid(storyId);
							if(null != story)
							{
								if(null == story.userData)
									story.userData = new UserData();
								story.userData.liked = liked;
								StoryService2.mergeStory(context, story);
							}
						}
						finally
						{
							jsonCall.reset();
						}
					}
				}
				catch(Exception e)
				{
					AnalyticsHelper.logError("LIKE", e.getMessage(), e);
					error = NetworkErrors.isNetworkError(e)
						? Localizator.getMessageFormat(Localizator.Id.network_error) : NetworkErrors.messageOf(e);
				}

				final String resultError = error;
				mainHandler.post(new Runnable()
				{
					public void run()
					{
						// The requested liked value is passed back even when resultError is set,
						// so callers must check the error before trusting it.
						if(null != callback)
							callback.onLikeUpdated(taskId, liked, resultError);
					}
				});
			}
		}.taskId;
	}

	public String trackView(final Context context, final Story story, final UploadCallback callback)
	{
		final StoryService storyService = StoryService.getInstance(context);
		return new ScheduledTask(context, TYPE_TRACK_VIEW)
		{
			@Override
			public void run()
			{
				String error = null;
				try
				{
					// Unlike the other two tasks, this one does not synchronize on the task and
					// does not send failures to analytics.
					final JsonCall jsonCall = new JsonCall(context);
					try
					{
						// A null story throws here and is reported through the callback like any
						// other failure; the URL ends in a slash, as in "stories/abc/trackview/".
						final String apiTrack = getBaseUrl()
							+ "stories/" + story.uid + "/trackview/";
						final TypeReference<MetaResponse> refMetaResponse =
							new TypeReference<MetaResponse>() {};
						final Headers headers = new Headers.Builder()
							.add("Authorization", "Bearer " + storyService.getAccessToken())
							.build();
						final MetaResponse response =
							jsonCall.post(apiTrack, refMetaResponse, new String[] {}, headers).result;
						checkMeta(response.meta);
					}
					finally
					{
						jsonCall.reset();
					}
				}
				catch(Exception e)
				{
					error = NetworkErrors.isNetworkError(e)
						? Localizator.getMessageFormat(Localizator.Id.network_error) : NetworkErrors.messageOf(e);
				}
				final String resultError = error;
				mainHandler.post(new Runnable()
				{
					public void run()
					{
						if(null != callback)
							callback.onTrackViewed(taskId, resultError);
					}
				});
			}
		}.taskId;
	}
}
