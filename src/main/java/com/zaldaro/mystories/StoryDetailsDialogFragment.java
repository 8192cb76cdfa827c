/*
 * Shows one story's title, date, description and primary-slide thumbnail in a dialog, passes the
 * remove, unfold, share and edit taps to a Listener, and lets the user play the story. Play either
 * opens the story's mixed mp4 in an external viewer (cached file or streamed URL) or shows a
 * SlideShowFragment in the child fragment manager, sometimes after an OfflineLoaderDialogFragment
 * fetches files first. A broadcast receiver is registered when the view is created and
 * unregistered when it is destroyed. It reacts to loading-complete broadcasts by playing or saving
 * the cached mp4, and to player-action broadcasts that carry this dialog's playerHash. A shared
 * Handler hides the controls and the fullscreen button after 3 seconds, and the request id, player
 * hash and save settings go through the instance-state bundle.
 */
package com.zaldaro.mystories;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldaro.R;
import com.zaldaro.api.lib.base.dialogs.PreviewOptionsListDialogFragment;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.edit.ui.OfflineLoaderDialogFragment;
import com.zaldaro.api.lib.slideshow.SlideShowFragment;
import com.zaldaro.ui.ThumbnailProgress;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;

import org.obdarix.util.image.ThumbSize;

import unnamed.CacheStore;
import unnamed.ClientRegistry;
import unnamed.CommonUtils;
import unnamed.Dimensions;
import unnamed.StorageDirs;
import unnamed.FileUtils;
import unnamed.AnalyticsHelper;
import unnamed.ScreenInfo;
import unnamed.BundleUtils;
import unnamed.DownloadLauncher;
import unnamed.FileLoader;
import unnamed.StoryService;
import unnamed.TranscodeUploadManager;
import unnamed.SlideUtils;
import unnamed.ViewSizer;

/**
 * Serves as its own thumbnail listener, resizing the thumbnail once the image arrives, and as the
 * upload callback that ends view tracking.
 */
public class StoryDetailsDialogFragment extends DialogFragment implements
        ThumbnailProgress.Listener, TranscodeUploadManager.UploadCallback {

    /**
     * Bundle key under which onSaveInstanceState stores the story and onCreateView reads it back.
     */
    private static final String STORY_KEY = "story";
	private static final String TRACK_VIEW_REQUEST_ID_KEY = "com.zaldaro.TRACK_VIEW_REQUEST_ID";
    /**
     * Key for playerHash, which must survive recreation so broadcasts from the running slideshow
     * still match this dialog.
     */
    public static final String PLAYER_HASH_KEY = "com.zaldaro.PLAYER_HASH";
    TextView nameText;
    ImageView removeButton;
    TextView dateText;
    TextView descriptionText;
    ThumbnailProgress thumbnail;
    Button unfoldButton;
    Button shareButton;
    Button editButton;
    private ImageView playButton;
    private ImageView fullscreenButton;
    private Story story;
    private Listener listener;

    final ClientRegistry imageLoader = new ClientRegistry();
	/**
	 * Set only by dismiss and onCancel; onDismiss forwards to super only when it is true.
	 */
	private boolean dismissed = false;
    final ViewSizer layoutHelper = new ViewSizer();

    /**
     * True between startSlideShow and stopSlideShow; the play button uses it to choose stop or
     * play.
     */
    private boolean slideShowRunning = false;
    private String requestId;
    private BroadcastReceiver receiver;
    /**
     * Set when slideshow assets finish loading, so a later play() starts the slideshow without
     * checking the network or preparing files again.
     */
    private boolean pendingPlay = false;
    /**
     * True while the mix video is being fetched and false while slideshow assets are fetched; the
     * loading-complete branch depends on it.
     */
    protected boolean offlineMode = false;
    /**
     * Once the mix is fetched, play() goes straight to the cached file without checking whether it
     * is readable.
     */
    protected boolean offlineLoaded = false;

    Handler handler = new Handler();
	SlideShowFragment slideShowFragment = null;
    /**
     * Passed to each new SlideShowFragment and flipped by the fullscreen button.
     */
    protected boolean fullscreen;
    /**
     * When true, the next loading-complete broadcast copies the cached mp4 into the gallery folder
     * instead of playing it, then clears the flag.
     */
    protected boolean saveToGallery = false;
    protected String saveName = "video";

    final TranscodeUploadManager offlineLoader = new TranscodeUploadManager();
    /**
     * A new random value for each instance unless an earlier one is restored. SlideShowFragment
     * receives it, and player-action broadcasts with a different hash are ignored.
     */
    protected String playerHash = UUID.randomUUID().toString();


    public interface Listener {
        public void onRemove(Story storyId);
        public void onUnfold(Story storyId);
        public void onShare(Story storyId);
        public void onEdit(Story storyId);
    }

    /**
     * Fields are set directly instead of through arguments. The story survives recreation only
     * through the saved bundle, and onAttach replaces the listener.
     */
    public static StoryDetailsDialogFragment newInstance(Story story, Listener listener) {
        StoryDetailsDialogFragment f = new StoryDetailsDialogFragment();
        f.story = story;
        f.listener = listener;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, including story and listener, when the activity is
        // recreated.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Listener or this cast throws. It overrides the listener
        // given to newInstance.
        listener = (Listener) activity;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // Needs the thumbnail view, which onCreateView binds before this runs.
        sizeThumbnail();
	}

    private void sizeThumbnail() {
        Point screenSize = ScreenInfo.getDisplaySize(getActivity());
        int width = screenSize.x;
        int height = screenSize.y;

        // Leaves a margin around the thumbnail: a 1080x1920 screen gives a 900x1440 box (1080-180,
        // 1920-480), and layoutHelper.fit returns the thumbnail size that fits that box.
        width = width - width / 6;
        height = height - height / 4;
        Dimensions dest = layoutHelper.fit(thumbnail, width, height);

        applyLayout(dest);
    }

    /**
     * New FrameLayout params replace any existing ones, which relies on the thumbnail's parent
     * being a FrameLayout.
     */
    private void applyLayout(Dimensions dest) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dest.width, dest.height);
        thumbnail.setLayoutParams(params);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // On recreation, the saved story replaces the retained field.
        if (savedInstanceState != null) {
            story = savedInstanceState.getParcelable(STORY_KEY);
        }

        View v = inflater.inflate(R.layout.fragment_dialog_story_details, container, false);
        // The layout's root must be a ScrollViewBindable; its isNotMeasuring flag is passed to
        // set_slide.
        ScrollViewBindable b = (ScrollViewBindable) v;

        nameText = (TextView) b.findViewById(R.id.story_name);
        nameText.setText(story.title);

        removeButton = (ImageView) b.findViewById(R.id.remove_story_button);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onRemove(story);
            }
        });

        thumbnail = (ThumbnailProgress) b.findViewById(R.id.thumbnail_progress);
        thumbnail.setListener(this);
        AnalyticsHelper.logError("", "" + thumbnail);
        thumbnail.set_enable_marks(false);
        Slide primarySlide = SlideUtils.findPrimarySlide(story);
        // The last argument tells the thumbnail whether StoryService counts this story as the
        // current user's own.
        thumbnail.set_slide(primarySlide, b.isNotMeasuring(),
                imageLoader, ThumbSize.LARGE,
                StoryService
                        .getInstance(getActivity())
                        .isOwnStory(story)
        );

        dateText = (TextView) b.findViewById(R.id.date_text_view);
        Date createdAt = story.createdAt;
        // A story with no creation date shows a fixed placeholder instead.
        dateText.setText(createdAt != null ? createdAt.toString() : "unknown date");

        descriptionText = (TextView) b.findViewById(R.id.description_text_view);
        // The description view is hidden when the text is null or empty, so no blank space is
        // left.
        if (story != null
                && story.description != null
                && !story.description.isEmpty())
            descriptionText.setText(story.description);
        else descriptionText.setVisibility(View.GONE);

        unfoldButton = (Button) b.findViewById(R.id.unfold_button);
        unfoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onUnfold(story);
            }
        });

        shareButton = (Button) b.findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onShare(story);
            }
        });

        editButton = (Button) b.findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onEdit(story);
            }
        });

        // Binds the play and fullscreen buttons and registers the receiver. It runs on every view
        // creation, paired with the unregister in onDestroyView.
        restorePlayerState(b, savedInstanceState);
		return b;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels tracking, shuts down offlineLoader and unregisters the receiver, so no broadcast
        // reaches views that are gone.
        releaseResources();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, which is why this happens right
        // after super creates the dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STORY_KEY, story);
        // Writes the player fields that restorePlayerState reads back.
        saveState(outState);
    }

    @Override
	public void dismiss() {
		// The flag is set before super.dismiss so that onDismiss forwards. An
		// IllegalStateException from super is ignored, so dismissing at an unsuitable lifecycle
		// point does not crash.
		try {
			dismissed = true;
			super.dismiss();
		} catch (IllegalStateException ignored) {
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dismissed = true;
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dismiss events not started by dismiss or onCancel are not passed to DialogFragment.
		if (dismissed) {
			super.onDismiss(dialog);
		}
	}

    public Story getStory() {
        return story;
    }

    @Override
    public void onImageLoaded(Drawable drawable, ImageView imageView) {
        // Records the image's real size so currentSize can rebuild the thumbnail box with the
        // image's aspect ratio.
        layoutHelper.setSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        applyLayout(layoutHelper.currentSize(thumbnail));
    }

    @Override
    public void onImageError(Exception e) {

    }

    /**
     * Each value passes its current field as the default, so a null bundle or a missing key keeps
     * the field's value.
     */
    private void restorePlayerState(View v, Bundle savedInstanceState) {
        requestId = BundleUtils.getStringOrDefault(savedInstanceState, TRACK_VIEW_REQUEST_ID_KEY, requestId);
        saveName = BundleUtils.getStringOrDefault(savedInstanceState, "save_name", saveName);
        saveToGallery = BundleUtils.getBooleanOrDefault(savedInstanceState, "save", saveToGallery);
        playerHash = BundleUtils.getStringOrDefault(savedInstanceState, PLAYER_HASH_KEY, playerHash);
        playButton = (ImageView) v.findViewById(R.id.play_button);
        fullscreenButton = (ImageView) v.findViewById(R.id.fullscreen_button);
        fullscreenButton.setOnClickListener(fullscreenClickListener);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button stops a running slideshow or starts playback.
                if (slideShowRunning) {
                    stopSlideShow();
                } else {
                    play(false);
                }
            }
        });
        registerReceivers();
    }

    private void registerReceivers() {
        // An anonymous IntentFilter subclass whose initializer adds both actions the receiver
        // handles.
        IntentFilter i = new IntentFilter() {
            {
                addAction("com.zaldaro.LOADING_COMPLETE");
                addAction("com.zaldaro.playeraction");
            }
        };

        this.receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.zaldaro.LOADING_COMPLETE")) {
                    // If the mix video was being fetched, it is saved or played. Otherwise
                    // slideshow assets were fetched, so pendingPlay is set and the slideshow
                    // starts.
                    if (offlineMode) {
                        offlineLoaded = true;
                    Story story = getStory();
                    if (story != null) {
                        // playFile starts as the cache path and becomes the gallery copy's path
                        // when saving.
                        String playFile = CacheStore.getInstance(getActivity()).getPath(story.mixUrl, "mp4" );
                        File source = new File(playFile);
                        if (saveToGallery) {
                            String dir = StorageDirs.getExternalDir().getAbsolutePath() + File.separator + "ZaldaroMix";
                            File dest = new File(dir);
                            if (! dest.exists()) {
                                dest.mkdirs();
                            }
                            // The copy goes to <external dir>/ZaldaroMix/<sanitized saveName>.mp4;
                            // with the default saveName the base name comes from sanitizing
                            // "video".
                            dir += File.separator + CommonUtils.sanitizeFileName(saveName) + ".mp4";
                            playFile = dir;
                            try {
                                File finished = new File(dir);
                                FileUtils.copyFile(source, finished);
                            } catch (IOException e) {
                                Toast.makeText(getActivity(), getString(R.string.unable_to_save, e.getMessage()), Toast.LENGTH_SHORT).show();
                                saveToGallery = false;
                                // A failed copy shows the error and clears the save flag, then
                                // returns before registering the download or playing anything.
                                return;
                            }
                        }

                        String description = SlideShowFragment.getStoryDescription(getActivity(), story);

                        // Registers the finished file as a completed download. The size comes from
                        // the cached source, which matches the copy.
                        DownloadLauncher.addCompletedDownload(getActivity(),
                                saveName,
                                description,
                                false,
                                "video/mp4",
                                playFile,
                                source.length(),
                                true
                        );
                        ContentValues v = new ContentValues();
                        v.put(MediaStore.Video.Media.TITLE, story.title);
                        // DATE_TAKEN is in milliseconds, taken from modifiedAt, or the current
                        // time when that is null.
                        v.put(MediaStore.Video.Media.DATE_TAKEN,
                                story.modifiedAt != null ? story.modifiedAt.getTime() : System.currentTimeMillis());
                        v.put(MediaStore.Video.Media.ALBUM, "ZaldaroMix");
                        v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                        v.put(MediaStore.Video.Media.DESCRIPTION, description);
                        // From API 29 MediaStore refuses a file path; the download entry above
                        // still names the file.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            v.put(MediaStore.Video.Media.DATA, playFile);
                        }

                        Uri uri = context.getContentResolver().insert(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                v);
                        // Sends a media-scanner broadcast for the inserted media-store entry.
                        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    }
                    // Plays the cached file only when nothing was being saved. The flag is then
                    // cleared so the next completion plays normally.
                    if (!saveToGallery)
                        playDownloadedFile();
                    saveToGallery = false;
                    } else {
                        pendingPlay = true;
                        startSlideShow();
                    }
                } else {
                    if (intent.getAction().equals("com.zaldaro.playeraction")) {
                        // Only broadcasts that carry this dialog's playerHash are handled.
                        if (!intent.getStringExtra("com.zaldaro.hash").equals(playerHash))
                            return;
                        handlePlayerAction(intent);
                    }
                }
            }
        };
        // From API 33 the not-exported flag keeps broadcasts from other apps away from this
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(this.receiver, i, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(this.receiver, i);
        }

    }

    /**
     * Clearing the field after unregistering means a second call does nothing.
     */
    void unregisterReceivers() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Toggles fullscreen and restarts the 3-second auto-hide of the fullscreen button, but only
     * while a slideshow runs.
     */
    protected View.OnClickListener fullscreenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handler.removeCallbacks(hideFullscreenTask);
            if (fullscreen)
                exitFullscreen();
            else
                enterFullscreen();
            if (slideShowRunning)
                handler.postDelayed(hideFullscreenTask, 3000);
        }
    };

    /**
     * Hides the play button, shows the fullscreen button for 3 seconds, and puts a new
     * SlideShowFragment in the slideshow container. executePendingTransactions attaches it at
     * once.
     */
    private void startSlideShow() {
        playButton.setImageResource(R.drawable.ic_story_stop);
        playButton.setVisibility(View.GONE);
        showFullscreenButton();

        slideShowRunning = true;
        slideShowFragment = new SlideShowFragment();
        slideShowFragment.setStory(getStory(), fullscreen, playerHash);
        FragmentManager fm = getChildFragmentManager();
        fm.beginTransaction().replace(R.id.slideshow, slideShowFragment).commit();
        fm.executePendingTransactions();
    }

    /**
     * Any pending hide is cancelled first, so with autoHide the controls stay visible for a full 3
     * seconds from this call.
     */
    private void showControls(boolean autoHide) {
        handler.removeCallbacks(hideControlsTask);
        playButton.setVisibility(View.VISIBLE);
        fullscreenButton.setVisibility(View.VISIBLE);
        if (autoHide)
            handler.postDelayed(hideControlsTask, 3000);
    }

    protected void hideControls() {
        handler.removeCallbacks(hideControlsTask);
        playButton.setVisibility(View.GONE);
        fullscreenButton.setVisibility(View.GONE);
    }

    /**
     * Posted by showControls and cancelled by showControls and hideControls.
     */
    Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    Runnable hideFullscreenTask = new Runnable() {
        @Override
        public void run() {
            hideFullscreenButton();
        }
    };

    private void showFullscreenButton() {
        fullscreenButton.setVisibility(View.VISIBLE);
        handler.postDelayed(hideFullscreenTask, 3000);
    }

    protected void hideFullscreenButton() {
        handler.removeCallbacks(hideFullscreenTask);
        fullscreenButton.setVisibility(View.GONE);
    }

    /**
     * Does nothing if no slideshow is running. Playback is paused before the fragment is removed,
     * and the field is cleared only when the container held a fragment.
     */
    private void stopSlideShow() {
        if (slideShowRunning) {
            handler.removeCallbacks(hideFullscreenTask);
            hideFullscreenButton();
            slideShowRunning = false;
            playButton.setImageResource(R.drawable.ic_story_play);
            showControls(false);
            FragmentManager fm = getChildFragmentManager();
            Fragment slideShow = fm.findFragmentById(R.id.slideshow);
            if (slideShow != null) {
                if (slideShowFragment != null) {
                    slideShowFragment.pausePlayback();
                }
                fm.beginTransaction().remove(slideShow).commit();
                slideShowFragment = null;
            }
        }
    }

    /**
     * Uses the mix unless mixUrl is empty or the slideshow option is chosen. A cached mix opens in
     * a viewer, and on failure falls through to the slideshow. An uncached mix needs network; with
     * the offline option it is fetched first, otherwise the URL is streamed.
     */
    private void play(boolean disableMix) {
        startTracking();
        Story story = getStory();
        if (disableMix || (story.mixUrl == null || story.mixUrl.length() == 0 || isOnlineOption())) {
            // skip playing offline file or preparing it
        } else {
            if (offlineLoaded || SlideUtils.isReadableFile(CacheStore.getInstance(getActivity()).getPath(story.mixUrl, "mp4"))) {
                if (playDownloadedFile())
                    return;
            } else {
                if (!FileLoader.hasNetwork(getActivity())) {
                    Toast.makeText(getActivity(), R.string.requires_internet, Toast.LENGTH_LONG).show();
                    return;
                }
                if (isOfflineOption()) {
                    AnalyticsHelper.sendEvent(getActivity(), "View", "offline");
                    // A false result means a loader dialog is showing; the loading-complete
                    // broadcast continues from there, so nothing more happens now.
                    if (!prepareStory(story, true))
                        return;
                } else {
                    AnalyticsHelper.sendEvent(getActivity(), "View", "online");
                }
                // Gets here when the online option is chosen or nothing needed fetching. Only when
                // both stream attempts fail does play fall through to the slideshow.
                if (playExternally())
                    return;
            }
        }
        // The slideshow runs only for stories with at least one slide. After a fetch, pendingPlay
        // skips the network check and the preparation.
        if (story != null && story.slides != null && story.slides.size() > 0) {
            if (pendingPlay) {
                startSlideShow();
            } else {
                if (!FileLoader.hasNetwork(getActivity())) {
                    Toast.makeText(getActivity(), R.string.requires_internet, Toast.LENGTH_LONG).show();
                } else {
                    if (isOfflineOption()) {
                        AnalyticsHelper.sendEvent(getActivity(), "View", "offline");
                        if (!prepareStory(story, false))
                            return;
                    } else {
                        AnalyticsHelper.sendEvent(getActivity(), "View", "online");
                    }
                    startSlideShow();
                }
            }
        }
    }

    /**
     * Returns true when nothing needs fetching, so the caller goes on. Otherwise it shows the
     * loader dialog and returns false. offlineMode records which kind of fetch is running so the
     * receiver can branch.
     */
    protected boolean prepareStory(Story story, boolean playMix) {
        if (playMix) {
            offlineMode = true;
            HashSet<Pair<String, String>> urls = new HashSet<Pair<String, String>>();
            FileLoader.collectUrl(getActivity(), story.mixUrl, "mp4", urls);
            if (urls.size() == 0)
                return true;
            OfflineLoaderDialogFragment.newInstance(getActivity(), urls).show(getChildFragmentManager(), "OFFLINE_DIALOG");
        } else {
            offlineMode = false;
            HashSet<Pair<String, String>> urls = FileLoader.collectStoryUrls(getActivity(), story);
            if (urls.size() == 0)
                return true;
            OfflineLoaderDialogFragment.newInstance(getActivity(), urls).show(getChildFragmentManager(), "OFFLINE_DIALOG");
        }
        return false;
    }

    private boolean isOfflineOption() {
        return PreviewOptionsListDialogFragment.isMixSelected(getActivity());
    }

    private boolean isOnlineOption() {
        return PreviewOptionsListDialogFragment.isSlideShowSelected(getActivity());
    }

    private boolean playExternally() {
        Story s = getStory();
        if (s != null) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(s.mixUrl), "video/mp4");
                startActivity(intent);
            } catch (Exception e) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    String url = s.mixUrl.replace("https://", "http://");
                    intent.setDataAndType(Uri.parse(url), "video/mp4");
                    startActivity(intent);
                } catch (Exception e1) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Opens the cached mp4 through a file Uri. It returns false on any exception so play() falls
     * back to the slideshow.
     */
    private boolean playDownloadedFile() {
        Story s = getStory();
        if (s != null) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                String cached = CacheStore.getInstance(getActivity()).getPath(s.mixUrl, "mp4");
                intent.setDataAndType(Uri.fromFile(new File(cached)), "video/mp4");
                startActivity(intent);
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        return true;
    }

    protected void handlePlayerAction(Intent intent) {
        // Code 1 shows the controls with auto-hide. Code 2 stops the slideshow and shows them
        // without auto-hide. A missing extra gives -1, which, like any other code, is ignored.
        int extra = intent.getIntExtra("com.zaldaro.playeraction", -1);
        switch (extra) {
            case 1:
                showControls(true);
                break;
            case 2:
                stopSlideShow();
                showControls(false);
                break;
        }
    }

    /**
     * Leaving fullscreen pauses playback. The fullscreen button is hidden at once unless a
     * slideshow is running.
     */
    private void exitFullscreen() {
        fullscreen = false;
        fullscreenButton.setImageResource(R.drawable.api_ic_full_screen);
        if (! slideShowRunning)
            hideFullscreenButton();
        if (slideShowFragment != null) {
            slideShowFragment.pausePlayback();
        }
    }

    /**
     * Entering fullscreen resumes the slideshow's playback, if there is one.
     */
    private void enterFullscreen() {
        fullscreen = true;
        fullscreenButton.setImageResource(R.drawable.api_ic_small_screen);
        if (slideShowFragment != null) {
            slideShowFragment.startPlayback();
        }
    }


    /**
     * Cancels any earlier request first, so at most one tracking request id is held.
     */
    private void startTracking() {
        Story story = getStory();
        if (story != null) {
            stopTracking();
            this.requestId = offlineLoader.trackView(getActivity(), story, this);
        }

    }

    protected void stopTracking() {
        if (this.requestId != null) {
            offlineLoader.cancel(requestId);
            requestId = null;
        }
    }

    void releaseResources() {
        stopTracking();
        // offlineLoader is final and shut down here; this view-teardown path does not create it
        // again.
        offlineLoader.shutdown();
        unregisterReceivers();
    }

    @Override
    public void onStoryLoaded(String requestId, Story story, String errorMessage) {

    }

    @Override
    public void onLikeUpdated(String requestId, boolean likeAdded, String errorMessage) {

    }

    /**
     * Only the callback for the current request ends tracking; late callbacks for cancelled
     * requests are ignored.
     */
    @Override
    public void onTrackViewed(String requestId, String errorMessage) {
        if (this.requestId != null && this.requestId.equals(requestId))
            stopTracking();
    }

    /**
     * The keys must match those read in restorePlayerState, or restored values fall back to the
     * field defaults.
     */
    void saveState(Bundle outState) {
        BundleUtils.putString(outState, TRACK_VIEW_REQUEST_ID_KEY, requestId);
        BundleUtils.putString(outState, PLAYER_HASH_KEY, playerHash);
        BundleUtils.putBoolean(outState, "save", saveToGallery);
        BundleUtils.putString(outState, "save_name", saveName);
    }
}
