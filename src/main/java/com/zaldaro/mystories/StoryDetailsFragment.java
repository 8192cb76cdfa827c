/*
 * Shows one story in an overlay with its title, date, description, a large thumbnail and buttons
 * that hand the story to a StoryActionListener. Play either opens the story's mix video in another
 * app, from the cache or its URL, or embeds a SlideShowFragment as a child fragment, sometimes
 * only after an offline download dialog has fetched the files. A broadcast receiver, registered
 * while the view exists, carries loading-complete and player-action events back into the fragment.
 * The flags downloading, downloaded, loadingComplete, slideshowShown and fullscreen connect these
 * paths across callbacks. Values needed across recreation go into the saved-state Bundle and are
 * read back in onCreateView.
 */
package com.zaldaro.mystories;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldaro.R;
import com.zaldaro.api.lib.base.BaseActivity;
import com.zaldaro.api.lib.base.dialogs.PreviewOptionsListDialogFragment;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.edit.ui.OfflineLoaderDialogFragment;
import com.zaldaro.api.lib.slideshow.SlideShowFragment;
import com.zaldaro.ui.ThumbnailProgress;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;

import org.obdarix.util.image.ThumbSize;

import unnamed.AnalyticsHelper;
import unnamed.BundleUtils;
import unnamed.CacheStore;
import unnamed.ClientRegistry;
import unnamed.CommonUtils;
import unnamed.Dimensions;
import unnamed.DownloadLauncher;
import unnamed.FileLoader;
import unnamed.FileUtils;
import unnamed.SlideUtils;
import unnamed.StorageDirs;
import unnamed.StoryService;
import unnamed.TranscodeUploadManager;
import unnamed.ViewSizer;

/**
 * Gets thumbnail load results through ThumbnailProgress.Listener, which resizes the thumbnail box,
 * and upload callbacks through TranscodeUploadManager.UploadCallback, which ends the pending
 * track-view request.
 */
public class StoryDetailsFragment extends Fragment implements ThumbnailProgress.Listener, TranscodeUploadManager.UploadCallback {
	private static final String STORY_KEY = "story";
	/**
	 * Bundle key under which playerHash is saved. It is not the extra that incoming player-action
	 * broadcasts are matched on.
	 */
	public static final String PLAYER_HASH_EXTRA = "com.zaldaro.PLAYER_HASH";
	private static final String TRACK_VIEW_REQUEST_ID_EXTRA = "com.zaldaro.TRACK_VIEW_REQUEST_ID";

	private Story story;
	private StoryActionListener listener;
	private View transparentBackground;
	private ScrollViewBindable scrollView;
	TextView storyName;
	ImageView removeStoryButton;

	TextView dateTextView;
	TextView descriptionTextView;

	Button unfoldButton;
	Button shareButton;
	Button editButton;

	ThumbnailProgress thumbnailProgress;

	final ClientRegistry imageLoader = new ClientRegistry();
	final TranscodeUploadManager downloadManager = new TranscodeUploadManager();

	final ViewSizer imageSizer = new ViewSizer();
	/**
	 * Fits the largest 16:9 box inside width by height, writes it into the view's layout params
	 * and asks for a new layout. Example: 1000 by 400 gives 9000 > 6400, so the width becomes
	 * 400*16/9 = 711 and the box is 711 by 400. Integer division rounds down.
	 */
	final ViewSizer videoSizer = new ViewSizer() {
		@Override
		public Dimensions fit(View layout, int width, int height) {
			if (width * 9 > height * 16) {
				// scaling by height
				width = height * 16 / 9;
			} else {
				// scaling by width
				height = width * 9 / 16;
			}

			layout.getLayoutParams().width = width;
			layout.getLayoutParams().height = height;
			layout.requestLayout();
			return new Dimensions(width, height);
		}
	};

	private View playbackFrameLayout;

	private String trackViewRequestId;

	private boolean showControls;
	private boolean autoStart;
	protected boolean fullscreen;
	protected boolean downloading = false;
	protected boolean downloaded = false;
	protected boolean saveToGallery = false;
	protected String saveName = "video";

	/**
	 * Random id for each instance, passed to the slideshow in setStory. A player-action broadcast
	 * is handled only when its hash extra equals this value, so other players' broadcasts are
	 * ignored.
	 */
	protected String playerHash = UUID.randomUUID().toString();

	/**
	 * Bound to the looper of the thread that creates the fragment. It runs the delayed hide tasks
	 * below.
	 */
	Handler handler = new Handler();
	SlideShowFragment slideShow = null;
	private ImageView playButton;
	private ImageView fullscreenButton;
	private BroadcastReceiver receiver;
	/**
	 * Posted by showControls(true) and removed whenever the controls are shown again or hidden.
	 */
	Runnable hideControlsTask = new Runnable() {
		@Override
		public void run() {
			hideControls();
		}
	};
	/**
	 * Posted by showFullscreenTemporarily and by the fullscreen click listener while a slideshow
	 * is shown.
	 */
	Runnable hideFullscreenTask = new Runnable() {
		@Override
		public void run() {
			hideFullscreenButton();
		}
	};
	/**
	 * True while the slideshow child fragment is in place. It decides whether the play button
	 * stops or starts playback.
	 */
	private boolean slideshowShown = false;
	/**
	 * Set when a loading-complete broadcast arrives while no video download is pending. Later
	 * plays then show the slideshow without offline preparation.
	 */
	private boolean loadingComplete = false;

	/**
	 * Defaults to visible header and footer and no automatic start.
	 */
	public static StoryDetailsFragment newInstance(Story story, StoryActionListener listener) {
		return newInstance(story, listener, true, false);
	}

	/**
	 * Values are set straight on the fields, not as fragment arguments. The listener is not saved
	 * anywhere, so an instance recreated by the framework has none, and its action buttons do
	 * nothing.
	 */
	public static StoryDetailsFragment newInstance(Story story, StoryActionListener listener, boolean showControls, boolean autoStart) {
		StoryDetailsFragment fragment = new StoryDetailsFragment();
		fragment.showControls = showControls;
		fragment.story = story;
		fragment.listener = listener;
		fragment.autoStart = autoStart;
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		layoutPlayer();
		// autoStart is cleared before playback starts, so a later view recreation or saved state
		// does not start playback again.
		if (autoStart) {
			autoStart = false;
			startPlayback();
		}
	}

	/**
	 * Needs the views found in onCreateView. Header and footer are looked up in the activity and
	 * measured at exactly screen width and at most screen height. Their heights are subtracted,
	 * then 1/16 is trimmed from each side. Example: 1080 by 1920 with 300 px of bars gives w =
	 * 1080-67 = 1013 and h = 1620-101 = 1519. Since 9117 is not greater than 24304, the height
	 * becomes 1013*9/16 = 569.
	 */
	private void layoutPlayer() {
		BaseActivity activity = (BaseActivity) getActivity();
		View header = getActivity().findViewById(R.id.header);
		View footer = getActivity().findViewById(R.id.footer);
		int widthSpec = View.MeasureSpec.makeMeasureSpec(activity.getScreenWidth(), View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(activity.getScreenHeight(), View.MeasureSpec.AT_MOST);
		header.measure(widthSpec, ViewGroup.getChildMeasureSpec(heightSpec, 0, header.getLayoutParams().height));
		footer.measure(widthSpec, ViewGroup.getChildMeasureSpec(heightSpec, 0, footer.getLayoutParams().height));

		int w = activity.getScreenWidth();
		int h = activity.getScreenHeight() - (header.getMeasuredHeight() + footer.getMeasuredHeight());

		w = w - w / 16;
		h = h - h / 16;

		Dimensions size = videoSizer.fit(playbackFrameLayout, w, h);
		// The thumbnail is fitted inside the 16:9 player box, not inside the whole screen.
		Dimensions imageBound = imageSizer.fit(thumbnailProgress, size.width, size.height);
		setThumbnailSize(imageBound);
		// The scroll view is as wide as the player box and as tall as its content, centred in its
		// frame.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.width, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		scrollView.setLayoutParams(params);
	}

	private void setThumbnailSize(Dimensions d) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(d.width, d.height);
		params.gravity = Gravity.CENTER;
		thumbnailProgress.setLayoutParams(params);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A story from saved state replaces the one given to newInstance.
		if (savedInstanceState != null) {
			story = savedInstanceState.getParcelable(STORY_KEY);
		}
		View v = inflater.inflate(R.layout.fragment_story_details, container, false);
		if (!showControls) {
			v.findViewById(R.id.header).setVisibility(View.GONE);
			v.findViewById(R.id.footer).setVisibility(View.GONE);
		}
		transparentBackground = v.findViewById(R.id.transparent_background);
		transparentBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackgroundClick(v);
			}
		});
		scrollView = (ScrollViewBindable) v.findViewById(R.id.scroll_view);

		storyName = (TextView) v.findViewById(R.id.story_name);
		storyName.setText(story.title);

		removeStoryButton = (ImageView) v.findViewById(R.id.remove_story_button);
		removeStoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRemoveStory(story);
				}
			}
		});

		playbackFrameLayout = v.findViewById(R.id.story_playback_frame_layout);

		thumbnailProgress = (ThumbnailProgress) v.findViewById(R.id.thumbnail_progress);
		thumbnailProgress.setListener(this);
		thumbnailProgress.set_enable_marks(false);

		Slide slide = SlideUtils.findPrimarySlide(story);
		// The primary slide is used as the thumbnail. The last argument is StoryService's
		// isOwnStory result for this story.
		thumbnailProgress.set_slide(slide, scrollView.isNotMeasuring(), imageLoader, ThumbSize.LARGE, StoryService.getInstance(getActivity()).isOwnStory(story));

		dateTextView = (TextView) v.findViewById(R.id.date_text_view);
		Date date = new Date(story.updatedTime.longValue());
		// The pattern with no arguments is the default-locale date and time format. A non-positive
		// updatedTime shows "unknown date" instead.
		SimpleDateFormat format = new SimpleDateFormat();
		String dateString = format.format(date);
		dateTextView.setText(story.updatedTime > 0 && dateString != null && dateString.length() > 0 ? dateString : "unknown date");

		descriptionTextView = (TextView) v.findViewById(R.id.description_text_view);
		// Missing or empty descriptions remove the text view from the layout rather than leaving a
		// blank line.
		if (story != null && story.description != null && !story.description.isEmpty()) {
			descriptionTextView.setText(story.description);
		} else {
			descriptionTextView.setVisibility(View.GONE);
		}

		unfoldButton = (Button) v.findViewById(R.id.unfold_button);
		unfoldButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onUnfold(story);
				}
			}
		});
		shareButton = (Button) v.findViewById(R.id.share_button);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onShare(story);
				}
			}
		});
		editButton = (Button) v.findViewById(R.id.edit_button);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onEdit(story);
				}
			}
		});

		// Also wires the play and fullscreen buttons and registers the receiver. onDestroyView
		// undoes the registration through cleanup, so the receiver lives as long as the view.
		restoreState(v, savedInstanceState);

		// The background fade waits for the platform's short activity animation duration.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				fadeInBackground();
			}
		}, getResources().getInteger(R.integer.abc_config_activityShortDur));

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels the pending track-view request, shuts the manager down and unregisters the
		// receiver.
		cleanup();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(STORY_KEY, story);
		// The story goes under STORY_KEY. saveState adds the remaining fields.
		saveState(outState);
	}

	public Story getStory() {
		return story;
	}

	@Override
	public void onImageLoaded(Drawable result, ImageView view) {
		// A null drawable leaves the size last recorded in imageSizer unchanged. The box is still
		// reapplied from that size.
		if (result != null) {
			imageSizer.setSize(result.getIntrinsicWidth(), result.getIntrinsicHeight());
		}
		Dimensions size = imageSizer.currentSize(thumbnailProgress);
		setThumbnailSize(size);
	}

	@Override
	public void onImageError(Exception e) {

	}

	public void onBackgroundClick(View view) {
		if (listener != null) {
			listener.onBackgroundClicked();
		}
	}

	/**
	 * Reads back what saveState wrote, passing each current field value as the default. On first
	 * creation the bundle is null.
	 */
	private void restoreState(View view, Bundle savedInstanceState) {
		trackViewRequestId = BundleUtils.getStringOrDefault(savedInstanceState, TRACK_VIEW_REQUEST_ID_EXTRA, trackViewRequestId);
		saveName = BundleUtils.getStringOrDefault(savedInstanceState, "save_name", saveName);
		saveToGallery = BundleUtils.getBooleanOrDefault(savedInstanceState, "save", saveToGallery);

		showControls = BundleUtils.getBooleanOrDefault(savedInstanceState, "show_controls", showControls);
		autoStart = BundleUtils.getBooleanOrDefault(savedInstanceState, "auto_start", autoStart);
		playerHash = BundleUtils.getStringOrDefault(savedInstanceState, PLAYER_HASH_EXTRA, playerHash);

		playButton = (ImageView) view.findViewById(R.id.play_button);
		fullscreenButton = (ImageView) view.findViewById(R.id.fullscreen_button);
		fullscreenButton.setOnClickListener(fullscreenClickListener);

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One button serves both actions: it stops a shown slideshow and otherwise starts
				// playback.
				if (slideshowShown) {
					stopSlideShow();
				} else {
					startPlayback();
				}
			}
		});
		registerReceivers();
	}

	/**
	 * With playRequested false, playStory first tries the mix video and only then the slideshow.
	 */
	private void startPlayback() {
		playStory(playRequested);
	}

	/**
	 * Handles two actions. A loading-complete event during a video download exports and registers
	 * the cached mp4. Any other loading-complete event marks the slideshow files ready and shows
	 * it. Player actions are forwarded only when the hash matches.
	 */
	private void registerReceivers() {
		BroadcastReceiver receiver = this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.zaldaro.LOADING_COMPLETE")) {
					if (downloading) {
						// Set before any export step, so later plays use the cached file even if
						// the copy below fails.
						downloaded = true;
						Story story = getStory();
						if (story != null) {
							// path starts at the cached mp4. When saving, it is switched to the
							// copy, so the download entry and MediaStore row name the copy, while
							// file.length() still reads the cache.
							String path = CacheStore.getInstance(getActivity()).getPath(story.mixUrl, "mp4");
							File file = new File(path);
							if (saveToGallery) {
								String targetPath = StorageDirs.getExternalDir().getAbsolutePath() + File.separator + "ZaldaroMix";
								File targetFolder = new File(targetPath);
								if (!targetFolder.exists()) {
									targetFolder.mkdirs();
								}
								path = targetPath + File.separator + CommonUtils.sanitizeFileName(saveName) + ".mp4";
								try {
									FileUtils.copyFile(file, new File(path));
								} catch (IOException ex) {
									Toast.makeText(getActivity(), getString(R.string.unable_to_save, ex.getMessage()), Toast.LENGTH_SHORT).show();
									saveToGallery = false;
									return;
								}
							}

							String description = SlideShowFragment.getStoryDescription(getActivity(), story);

							DownloadLauncher.addCompletedDownload(getActivity(), saveName, description, false, "video/mp4", path, file.length(), true);

							ContentValues content = new ContentValues();
							content.put(MediaStore.Video.Media.TITLE, story.title);
							// DATE_TAKEN falls back to the current time when the story has no
							// modifiedAt.
							content.put(MediaStore.Video.Media.DATE_TAKEN, story.modifiedAt != null ? story.modifiedAt.getTime() : System.currentTimeMillis());
							content.put(MediaStore.Video.Media.ALBUM, "ZaldaroMix");
							content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
							content.put(MediaStore.Video.Media.DESCRIPTION, description);
							// From API 29 MediaStore refuses a file path; the download entry above
							// still names the file.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
								content.put(MediaStore.Video.Media.DATA, path);
							}

							// Uses the receiver's context for the resolver. The scan broadcast
							// carries whatever Uri the insert returned.
							ContentResolver resolver = context.getContentResolver();
							Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
							getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
						}

						// Only a plain download opens the external player. A save to the gallery
						// just registers the file, then the flag is reset for the next download.
						if (!saveToGallery) {
							playDownloadedExternally();
						}
						saveToGallery = false;
					} else {
						loadingComplete = true;
						showSlideShow();
					}
				} else if (intent.getAction().equals("com.zaldaro.playeraction")) {
					if (intent.getStringExtra("com.zaldaro.hash").equals(playerHash)) {
						handlePlayerAction(intent);
					}
				}
			}
		};
		// Anonymous IntentFilter subclass whose initializer block adds both actions.
		IntentFilter filter = new IntentFilter() {{
			addAction("com.zaldaro.LOADING_COMPLETE");
			addAction("com.zaldaro.playeraction");
		}};
		// Registered on the activity, so unregisterReceivers must use the same activity to undo
		// it.
		getActivity().registerReceiver(receiver, filter);
	}

	/**
	 * Nulling the field makes a second call do nothing.
	 */
	void unregisterReceivers() {
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
			receiver = null;
		}
	}


	private void showSlideShow() {
		// The stop icon is set while the button is hidden, so it appears when player-action
		// broadcasts show the controls.
		playButton.setImageResource(R.drawable.ic_story_stop);
		playButton.setVisibility(View.GONE);
		showFullscreenTemporarily();


		slideshowShown = true;
		slideShow = new SlideShowFragment();
		slideShow.setStory(getStory(), fullscreen, playerHash);
		FragmentManager fm = getChildFragmentManager();
		fm.beginTransaction().replace(R.id.slideshow, slideShow).commit();
		// Runs the replace at once, so the slideshow's views exist when the fullscreen methods
		// look up the slideshow group.
		fm.executePendingTransactions();
	}

	/**
	 * Removing the pending hide first means the 3000 ms count starts from the latest call. With
	 * delayed false the controls stay visible.
	 */
	private void showControls(boolean delayed) {
		handler.removeCallbacks(hideControlsTask);
		playButton.setVisibility(View.VISIBLE);
		fullscreenButton.setVisibility(View.VISIBLE);
		if (delayed) {
			handler.postDelayed(hideControlsTask, 3000);
		}
	}

	protected void hideControls() {
		handler.removeCallbacks(hideControlsTask);
		playButton.setVisibility(View.GONE);
		fullscreenButton.setVisibility(View.GONE);
	}

	private void showFullscreenTemporarily() {
		fullscreenButton.setVisibility(View.VISIBLE);
		handler.postDelayed(hideFullscreenTask, 3000);
	}

	protected void hideFullscreenButton() {
		handler.removeCallbacks(hideFullscreenTask);
		fullscreenButton.setVisibility(View.GONE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// In fullscreen the slideshow fills its own container, so the player box is recomputed
		// only outside it.
		if (!fullscreen) {
			layoutPlayer();
		}
	}

	/**
	 * Does nothing unless a slideshow is shown. Fullscreen is left first, so the slideshow group
	 * is back in the player frame before the fragment is paused and removed. Afterwards the play
	 * icon and controls stay visible and the fullscreen button is hidden.
	 */
	private void stopSlideShow() {
		if (slideshowShown) {
			handler.removeCallbacks(hideFullscreenTask);
			if (fullscreen) {
				exitFullscreen();
			}
			slideshowShown = false;
			playButton.setImageResource(R.drawable.ic_story_play);
			showControls(false);
			hideFullscreenButton();
			FragmentManager fm = getChildFragmentManager();
			Fragment f = fm.findFragmentById(R.id.slideshow);
			if (f != null) {
				if (slideShow != null) {
					slideShow.pausePlayback();
				}
				fm.beginTransaction().remove(f).commit();
				slideShow = null;
			}
		}
	}

	private boolean playRequested = false;

	/**
	 * Each call first replaces any pending track-view request. The mix video branch runs only for
	 * a non-empty mixUrl. With the slideshow-only option it falls through. A downloaded or
	 * readable cached file is opened locally. Otherwise network is required, and the offline
	 * option may show a download dialog and stop. If an external player starts, the method
	 * returns; otherwise it falls through to the slideshow, which needs at least one slide.
	 */
	private void playStory(boolean requestedBySlideShow) {
		requestTrackView();
		Story story = getStory();
		if (!requestedBySlideShow && story.mixUrl != null && story.mixUrl.length() > 0) {
			if (isOfflineOnly()) {
				// skip to load remaining files in slideshow
			} else if (downloaded || SlideUtils.isReadableFile(CacheStore.getInstance(getActivity()).getPath(story.mixUrl, "mp4"))) {
				if (playDownloadedExternally()) {
					return;
				}
			} else {
				if (!FileLoader.hasNetwork(getActivity())) {
					Toast.makeText(getActivity(), R.string.requires_internet, Toast.LENGTH_LONG).show();
					return;
				}

				if (isOfflineMode()) {
					AnalyticsHelper.sendEvent(getActivity(), "View", "offline");
					// False means the dialog was shown; playback then resumes from the
					// loading-complete broadcast. True means there was nothing to fetch, so the
					// remote URL is played.
					if (!prepareOfflineContent(story, true)) {
						return;
					}
				} else {
					AnalyticsHelper.sendEvent(getActivity(), "View", "online");
				}

				if (playExternally()) {
					return;
				}
			}
		}
		if (story != null && story.slides != null && story.slides.size() > 0) {
			// Slides fetched earlier skip the network check and the offline dialog.
			if (loadingComplete) {
				showSlideShow();
			} else {
				if (!FileLoader.hasNetwork(getActivity())) {
					Toast.makeText(getActivity(), R.string.requires_internet, Toast.LENGTH_LONG).show();
					return;
				}
				if (isOfflineMode()) {
					AnalyticsHelper.sendEvent(getActivity(), "View", "offline");
					if (!prepareOfflineContent(story, false)) {
						return;
					}
				} else {
					AnalyticsHelper.sendEvent(getActivity(), "View", "online");
				}
				showSlideShow();
			}
		}
	}

	/**
	 * Returns true when nothing needs fetching, so the caller goes on at once. It returns false
	 * after showing the dialog. The downloading flag set here decides which branch the receiver
	 * takes when loading completes. Both dialogs use the same tag on the child fragment manager.
	 */
	protected boolean prepareOfflineContent(Story story, boolean includeVideo) {
		if (includeVideo) {
			downloading = true;
			HashSet<Pair<String, String>> uris = new HashSet<Pair<String, String>>();
			FileLoader.collectUrl(getActivity(), story.mixUrl, "mp4", uris);
			if (uris.size() == 0) {
				return true;
			}
			OfflineLoaderDialogFragment.newInstance(getActivity(), uris).show(getChildFragmentManager(), "OFFLINE_DIALOG");
		} else {
			downloading = false;
			HashSet<Pair<String, String>> urls = FileLoader.collectStoryUrls(getActivity(), story);
			if (urls.size() == 0) {
				return true;
			}
			OfflineLoaderDialogFragment.newInstance(getActivity(), urls).show(getChildFragmentManager(), "OFFLINE_DIALOG");
		}
		return false;
	}

	/**
	 * True when PreviewOptionsListDialogFragment reports the mix selected. playStory then fetches
	 * files before playing.
	 */
	private boolean isOfflineMode() {
		return PreviewOptionsListDialogFragment.isMixSelected(getActivity());
	}

	/**
	 * True when the slideshow option is selected. playStory then skips the mix video entirely.
	 */
	private boolean isOfflineOnly() {
		return PreviewOptionsListDialogFragment.isSlideShowSelected(getActivity());
	}

	/**
	 * Asks another app to view the remote mix URL as video/mp4. Any exception, for example when no
	 * app handles the intent, gives false so the caller falls back to the slideshow. A null story
	 * reports true.
	 */
	private boolean playExternally() {
		Story story = getStory();
		boolean played = true;
		if (story != null) {
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(story.mixUrl), "video/mp4");
				startActivity(intent);
			} catch (Exception ex) {
				played = false;
			}
		}
		return played;
	}

	/**
	 * Same as playExternally, but with a file Uri for the cached mp4 path.
	 */
	private boolean playDownloadedExternally() {
		Story story = getStory();
		boolean played = true;
		if (story != null) {
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				CacheStore store = CacheStore.getInstance(getActivity());
				String path = store.getPath(story.mixUrl, "mp4");
				intent.setDataAndType(Uri.fromFile(new File(path)), "video/mp4");
				startActivity(intent);
			} catch (Exception ex) {
				played = false;
			}
		}
		return played;
	}

	protected void handlePlayerAction(Intent intent) {
		// Value 1 shows the controls with a 3000 ms auto-hide. Value 2 stops the slideshow and
		// leaves the controls shown. Any other value, including the -1 used when the extra is
		// missing, is ignored.
		switch (intent.getIntExtra("com.zaldaro.playeraction", -1)) {
			case 1:
				showControls(true);
				break;
			case 2:
				stopSlideShow();
				showControls(false);
				break;
		}
	}


	View.OnClickListener fullscreenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any pending hide is dropped. The 3000 ms hide is set again only while a slideshow is
			// shown; otherwise the button stays until something else hides it.
			handler.removeCallbacks(hideFullscreenTask);
			if (fullscreen) {
				exitFullscreen();
			} else {
				enterFullscreen();
			}
			if (slideshowShown) {
				handler.postDelayed(hideFullscreenTask, 3000);
			}
		}
	};

	/**
	 * Shows the action bar again. If a slideshow exists, it pauses it and moves the slideshow
	 * group view from the fullscreen container back into the player frame. The view must be
	 * removed from its old parent first, because a view can have only one parent.
	 */
	private void exitFullscreen() {
		((AppCompatActivity) StoryDetailsFragment.this.getActivity()).getSupportActionBar().show();
		fullscreen = false;
		fullscreenButton.setImageResource(R.drawable.api_ic_full_screen);
		if (!slideshowShown) {
			hideFullscreenButton();
		}

		if (slideShow != null) {
			// transfer slideshow fragment back from fullscreen
			slideShow.pausePlayback();
			View group = getActivity().findViewById(R.id.slideshow_group);
			((ViewGroup) group.getParent()).removeView(group);
			FrameLayout layout = (FrameLayout) getActivity().findViewById(R.id.story_playback_frame_layout);
			layout.addView(group, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			scrollView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the action bar. If a slideshow exists, it starts playback, hides the details scroll
	 * view and moves the slideshow group into the fullscreen container. Without a slideshow only
	 * the flag and the icon change.
	 */
	private void enterFullscreen() {
		((AppCompatActivity) StoryDetailsFragment.this.getActivity()).getSupportActionBar().hide();
		fullscreen = true;
		fullscreenButton.setImageResource(R.drawable.api_ic_small_screen);
		if (slideShow != null) {
			// transfer slideshow fragment to fullscreen
			slideShow.startPlayback();
			scrollView.setVisibility(View.GONE);
			View group = getActivity().findViewById(R.id.slideshow_group);
			((ViewGroup) group.getParent()).removeView(group);
			FrameLayout layout = (FrameLayout) getActivity().findViewById(R.id.slideshow_fullscreen);
			layout.addView(group, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Keeps at most one request outstanding by cancelling the previous one before storing the new
	 * id.
	 */
	private void requestTrackView() {
		Story story = getStory();
		if (story != null) {
			cancelTrackView();
			trackViewRequestId = downloadManager.trackView(getActivity(), story, this);
		}
	}

	protected void cancelTrackView() {
		if (trackViewRequestId != null) {
			downloadManager.cancel(trackViewRequestId);
			trackViewRequestId = null;
		}
	}

	/**
	 * Shuts the manager down after cancelling, so the cancel reaches it while it is still running.
	 */
	void cleanup() {
		cancelTrackView();
		downloadManager.shutdown();
		unregisterReceivers();
	}

	@Override
	public void onStoryLoaded(String requestId, Story story, String message) {

	}

	@Override
	public void onLikeUpdated(String id, boolean didSave, String message) {

	}

	/**
	 * Only the reply to the current request clears it. Replies to older ids are ignored.
	 */
	@Override
	public void onTrackViewed(String id, String message) {
		if (trackViewRequestId != null && trackViewRequestId.equals(id)) {
			cancelTrackView();
		}
	}

	/**
	 * Keys match those read in restoreState. The story is saved separately under STORY_KEY.
	 */
	void saveState(Bundle outState) {
		BundleUtils.putString(outState, TRACK_VIEW_REQUEST_ID_EXTRA, trackViewRequestId);
		BundleUtils.putString(outState, PLAYER_HASH_EXTRA, playerHash);
		BundleUtils.putBoolean(outState, "save", saveToGallery);
		BundleUtils.putBoolean(outState, "show_controls", showControls);
		BundleUtils.putBoolean(outState, "auto_start", autoStart);
		BundleUtils.putString(outState, "save_name", saveName);
	}

	public void fadeInBackground() {
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		// The animation starts before the view is made visible. The view stays visible after the
		// fade.
		transparentBackground.startAnimation(animation);
		transparentBackground.setVisibility(View.VISIBLE);
	}

	/**
	 * The background is made invisible and the action runs only after the fade-out ends, posted to
	 * the UI thread.
	 */
	public void fadeOutAndRun(final Runnable action) {
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						transparentBackground.setVisibility(View.INVISIBLE);
						action.run();
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		transparentBackground.startAnimation(animation);
	}

	/**
	 * Each click handler above checks for a null listener before calling these methods.
	 */
	public interface StoryActionListener {
		void onRemoveStory(Story story);

		void onUnfold(Story story);

		void onShare(Story story);

		void onEdit(Story story);

		void onBackgroundClicked();
	}
	
	
}
