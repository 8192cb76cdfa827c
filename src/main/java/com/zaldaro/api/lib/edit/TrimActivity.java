/*
 * Lets the user pick a start and end point inside a slide's video, previews that range, and
 * returns it in a result intent. onCreate deserializes the slide and wires the buttons. onResume
 * builds the range slider once through initViews and loadMediaInfo, loads the slide into the
 * preview view, and triggers a first trimVideo pass. trimVideo runs updateTrimRange on a worker
 * thread, which extracts frame images to temp files and decodes them on the UI thread; its
 * completion writes the trim extras into resultIntent. The play button toggles between the
 * Recorded and Playing states, and shared fields such as trimStartMs, trimEndMs, state and
 * processingThread link these steps.
 */
package com.zaldaro.api.lib.edit;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldaro.R;
import com.zaldaro.api.lib.data.VideoTranscodingParameters;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.slideview.SlideView;
import com.zaldaro.api.lib.slideview.SlideViewImage;
import com.zaldaro.api.lib.slideview.SlideViewVideo;
import com.zaldaro.transcode.Transcoder;

import java.io.File;
import java.io.InvalidClassException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.obdarix.util.catcher.CrashCatcherActivity;
import org.obdarix.util.gui.RangeSeekBar;
import org.obdarix.util.misc.DeserializeException;

import unnamed.ProgressDialogs;
import unnamed.ImageCache;
import unnamed.Dimensions;
import unnamed.AnalyticsHelper;
import unnamed.BundleUtils;
import unnamed.RestClient;
import unnamed.WakeLockHolder;
import unnamed.ImageResult;
import unnamed.ImageDecoder;
import unnamed.ServerConfig;
import unnamed.SlideUtils;

public class TrimActivity extends FragmentActivity {

    // intent and result keys
    public static final String SLIDE_KEY = "com.zaldaro.SLIDE";
    /**
     * Extras written into resultIntent for the caller; SLIDE_KEY doubles as the saved-state key
     * for the serialized slide.
     */
    public static final String STORY_NAME_KEY = "com.zaldaro.STORY_NAME";
    public static final String RESULT_KEY = "com.zaldaro.RESULT";
    public static final String SLIDE_POSITION_KEY = "com.zaldaro.slide_position";
    public static final String TRIMMED_KEY = "com.zaldaro.trimmed";
    public static final String TRIM_START_KEY = "com.zaldaro.trim_start";
    public static final String TRIM_END_KEY = "com.zaldaro.trim_end";
    public static final String FIRST_IMAGE_KEY = "com.zaldaro.FIRST_IMAGE";

    // activity state keys
    private static final String SUBMIT_ENABLED_KEY = "com.zaldaro.SUBMIT_ENABLED";
    /**
     * Saved-state keys; ROTATION_ANGLE_KEY is only read back in onRestoreInstanceState.
     */
    private static final String PREVIOUS_ROTATED_KEY = "com.zaldaro.PREVIOUS_ROTATED";
    private static final String ROTATION_ANGLE_KEY = "com.zaldaro.ROTATION_ANGLE";

    // persistance keys
    private static final String TRIM_PREFS_NAME = "trim";

    /**
     * Deserialized from the launch intent or from saved state; it stays null when deserialization
     * throws InvalidClassException, so most methods check it before use.
     */
    private Slide slide;

    /**
     * -1 means no bound chosen; after the first trimVideo pass both hold real millisecond
     * positions.
     */
    protected int trimStartMs = -1;
    protected int trimEndMs = -1;
    
    View acceptButton;

    /**
     * Supplies media info, frame extraction and thumbnails; its progress callbacks are ignored.
     */
    final Transcoder transcoder = new Transcoder(new Transcoder.Callback() {
        @Override
        public void onTranscoderProgress(int progress) {
        }
    });
    /**
     * Its wake lock is acquired in onCreate and then acquired in onStart and released in onStop,
     * so the two calls stay paired.
     */
    final WakeLockHolder logger = new WakeLockHolder();
    /**
     * Static, so it is shared by every instance in the process and keeps temp base paths distinct
     * even when two are created in the same millisecond.
     */
    static int fileCounter = 0;
    /**
     * Extra rotation in degrees, added to the video's own rotation before the preview is rotated.
     */
    protected int rotation = 0;

    /**
     * Reusable decode targets for the end and start frame images.
     */
    protected ImageResult endImage;
    protected ImageResult startImage;

    Handler handler;
    private Dimensions displaySize;
    private String tempPathPrefix;
    /**
     * File last recorded by replacePreviousRotatedPath; it is deleted when replaced by a different
     * path or when back is pressed.
     */
    private String previousRotatedPath = null;

    /**
     * Built up across the session and returned unchanged with RESULT_OK; saved and restored as a
     * Parcelable.
     */
    private Intent resultIntent;
    /**
     * Non-null only while an overlay fade is running; fadeOutView's end callback checks it before
     * hiding the view.
     */
    private Animation fadeAnimation = null;
    /**
     * Set once a real trim range is recorded; it decides whether the accept button comes back
     * after playback.
     */
    private boolean submitEnabled = false;
    /**
     * The play button reacts only in Recorded (start) and Playing (stop); onResume always leaves
     * the activity in Recorded.
     */
    private State state = State.Init;

    public enum State {
        Init,
        Preparing,
        Prepared,
        Recording,
        RecordingStop,
        Recorded,
        Playing,
        Browsing
    }

    private String storyName;

    private Button playButton;

    /**
     * The current trim worker; a completion runnable compares itself against this field to detect
     * whether it has been superseded.
     */
    private Thread processingThread;

    private Dialog processingDialog;

    private TextView timerView;

    /**
     * Waits 2000 ms after a trim finishes and then starts the overlay fade.
     */
    private Timer hideTimer;
    /**
     * Source file for frame extraction, taken from the stored transcoding parameters or from the
     * slide's local video.
     */
    private String videoPath;

    /**
     * Runs only while rangeSeekBar is still null; when media cannot be loaded no slider is built,
     * so this runs again on the next resume.
     */
    private void initViews() {
        // Thumbnail edge: for example, a 720 px wide screen gives 330, which is capped to 240, and
        // a 400 px screen gives 170.
        thumbWidth = Math.min(240, displaySize.width / 2 - 30);

        trimmingOverlay = findViewById(R.id.trimming);
        trimmingOverlay.setVisibility(View.INVISIBLE);

        trimStartThumb = (ImageView) findViewById(R.id.trim_start);
        trimEndThumb = (ImageView) findViewById(R.id.trim_end);
        trimStartLabel = (TextView) findViewById(R.id.trim_start_label);
        trimStartLabel.setShadowLayer(2, 1, 1, 0xFF000000);

        trimEndLabel = (TextView) findViewById(R.id.trim_end_label);
        trimEndLabel.setShadowLayer(2, 1, 1, 0xFF000000);

        // Cleared before loadMediaInfo so that only bounds it reads from stored parameters
        // pre-select the slider.
        trimStartMs = -1;
        trimEndMs = -1;
        mediaAvailable = loadMediaInfo();
        if (!mediaAvailable) {
            videoDurationMs = -1;
        }
        else {
            // The slider stops 500 ms short of the end but spans at least one second; for example,
            // 8000 ms gives a maximum of 7500 and 1200 ms gives 1000.
            rangeSeekBar = new RangeSeekBar<Integer>(0, Math.max(1000, videoDurationMs - 500), this);
            rangeSeekBar.setNotifyWhileDragging(true);
            if (-1 != trimStartMs) {
                rangeSeekBar.setSelectedMinValue(trimStartMs);
            }
            if (-1 != trimEndMs) {
                rangeSeekBar.setSelectedMaxValue(trimEndMs);
            }
            rangeSeekBar.setOnRangeSeekBarChangeListener(rangeListener);

            // Fits the video aspect into a thumbWidth by three-quarter box; a 240 width gives a
            // 240 by 180 bound.
            Dimensions thumbSize = ImageCache.fitSize(videoWidth, videoHeight, thumbWidth, thumbWidth * 3 / 4);
            trimStartThumb.setLayoutParams(new LinearLayout.LayoutParams(thumbSize.width, thumbSize.height));
            trimEndThumb.setLayoutParams(new LinearLayout.LayoutParams(thumbSize.width, thumbSize.height));

            final FrameLayout layout = (FrameLayout) findViewById(R.id.trim_range_frame);
            // Added at runtime into the frame, filling its width and centred horizontally.
            rangeSeekBar.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER_HORIZONTAL));
            layout.addView(rangeSeekBar);
        }
    }

    /**
     * Returns false when there is no video, when the stored codec file is unreadable, or when the
     * transcoder cannot read the file; initViews then skips building the slider.
     */
    private boolean loadMediaInfo() {
        // get video info
        if (slide == null
                || slide.video == null) {
            return false;
        }

        // Replaces slide.video with a refreshed copy before its parameters are read.
        slide.video = SlideUtils.refreshTicket(this, slide.video);
        VideoTranscodingParameters videoParameters = null;
        try {
            videoParameters = slide.video.getVideoParameters();
        }
        catch (DeserializeException e) {
        }
        // Stored parameters, when present, supply the video path, the initial trim fields and the
        // audio flag.
        if (null != videoParameters) {
            if (!SlideUtils.isReadableFile(videoParameters.codec)) {
                AnalyticsHelper.logError("ROTATION", "!media_exists");

                return false;
            }
            videoPath = videoParameters.codec;
            trimStartMs = videoParameters.width;
            trimEndMs = videoParameters.height;
            audioEnabled = videoParameters.stripAudio;
        }
        // Also reached when parameter deserialization threw, because the exception leaves
        // videoParameters null.
        if (null == videoParameters) {
            // fall back to the local video path
            videoPath = SlideUtils.resolveLocalPath(this, slide.video);
        }

        // Duration, size and rotation below are valid only after get_info succeeds on this path.
        if (null == videoPath || !transcoder.get_info(videoPath)) {
            AnalyticsHelper.logError("ROTATION", "!get_info");

            return false;
        }

        videoDurationMs = transcoder.getDuration();
        videoWidth = transcoder.getWidth();
        videoHeight = transcoder.getHeight();
        videoRotation = transcoder.getRotation();

        return true;
    }

    /**
     * Records that a trim exists so that stopPlayback can restore the button later.
     */
    protected void showAcceptButton() {
        submitEnabled = true;
        acceptButton.setVisibility(View.VISIBLE);
    }

    /**
     * Fades the view from opaque to transparent over 500 ms with acceleration and returns the
     * animation; the caller stores it in fadeAnimation.
     */
    Animation fadeOutView(final View view) {
        Animation fade = new AlphaAnimation(1, 0);

        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the view only while a fade is still recorded, then clears the record.
                if (null != fadeAnimation) {
                    view.setVisibility(View.INVISIBLE);
                    fadeAnimation = null;
                }
            }
        });
        fade.setInterpolator(new AccelerateInterpolator());
        fade.setDuration(500);

        view.startAnimation(fade);

        return fade;
    }

    /**
     * True when an image URI has been resolved, either from createImageUri or from the slide
     * view's onImageLoaded callback.
     */
    public boolean canEdit() {
        boolean canEdit = imageUri != null;
        AnalyticsHelper.logInfo("CAN_EDIT", canEdit ? " YES" : "NO");
        return canEdit;
    }

    SlideView slideView;
    boolean audioEnabled = false;

    // setup playback and slide image views
    private void setupSlideView() {
        if (this.slide == null) {
            AnalyticsHelper.logError("SlideEdit", "Invalid state. null == slide.");
            return;
        }

        // Image slides take priority over video; a slide with neither gets no slide view, and
        // onResume then treats it as already prepared.
        if (this.slide.image != null) {
            slideView = new SlideViewImage(this);
        }
        else if (this.slide.video != null) {
            slideView = new SlideViewVideo(this);
        }
        else {
            return;
        }
        slideView.set_edit_mode(true);
        slideView.set_audio_enabled(true);
        slideView.set_subtitle_enabled(false);
        slideView.inflateLayout(this);
        slideView.setListener(slideListener);

        FrameLayout slideLayout = (FrameLayout) findViewById(R.id.slide);
        // Inserted at index 0 so it sits below the frame's other children.
        slideLayout.addView(slideView, 0);
    }

    /**
     * Private preference file named "trim".
     */
    protected SharedPreferences getTrimPrefs() {
        return getSharedPreferences(TRIM_PREFS_NAME, MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so that crashes during creation are caught too.
        CrashCatcherActivity.install(this);

        super.onCreate(savedInstanceState);
        logger.acquireWakeLock(this, 6, "SlideEdit");

        // The window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.slide_edit_trim_video);

        TextView title = (TextView) findViewById(R.id.bar_title);
        title.setText(getString(R.string.trim_bar_title));

        playButton = (Button) findViewById(R.id.trim_play);

        endImage = new ImageResult();
        startImage = new ImageResult();
        handler = new Handler();

        resultIntent = new Intent();
        // One base path per activity instance; the begin and end frame files add ".begin.jpg" and
        // ".end.jpg" to it.
        tempPathPrefix = createTempBasePath();

        timerView = (TextView) findViewById(R.id.timer);
        timerView.setShadowLayer(2, 1, 1, 0xFF000000);

        submitEnabled = false;

        displaySize = ImageCache.getScreenSize(this);

        acceptButton = findViewById(R.id.accept_button);
        View cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the end frame is deleted here; the begin frame's path has been handed
                    // back under FIRST_IMAGE_KEY.
                    setResult(RESULT_OK, resultIntent);
                    final File tempFile = new File(tempPathPrefix + ".end.jpg");
                    tempFile.delete();
                    finish();
                }
            });


        // handled in onRestoreInstanceState if not null
        try {
            // A failed deserialization leaves slide null, and later steps log this or skip their
            // work.
            slide = (Slide)BundleUtils.fromByteArray(this.getIntent().getByteArrayExtra(SLIDE_KEY));
        }
        catch (InvalidClassException e) {
            AnalyticsHelper.logError("STORY_DETAILS", "internal error on activity creation. ", e);
            slide = null;
        }
        storyName = BundleUtils.getStringOrDefault(getIntent().getExtras(), STORY_NAME_KEY, "Unnamed");
        // Null for video-only slides, because createImageUri looks only at slide.image.
        imageUri = createImageUri();
        if (null == imageUri) {
            AnalyticsHelper.logDebug("CAN_EDIT", "NO1");
        }

        // setup play button
        playButton.setOnClickListener(playClickListener);

        // volume controls are music
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Must follow setContentView, because the slide view is added into R.id.slide.
        setupSlideView();
    } // onCreate

    @Override
    protected void onStart() {
        // Paired with release in onStop so the lock is held only while the activity is visible.
        logger.acquire();
        super.onStart();
    }

    @Override
    protected void onStop() {
        logger.release();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Steps through Init and then Preparing or Prepared, and always ends in Recorded so the
        // play button can start playback.
        state = State.Init;

        showPlayButton();

        if (null != slide)
            resultIntent.putExtra(SLIDE_POSITION_KEY, slide.index);

        if (null != slide)
            AnalyticsHelper.logInfo("SlideEdit", slide.text);
        else
            AnalyticsHelper.logError("SlideEdit", "NO SLIDE");

        // Media is loaded and the slider is built once; a non-null slider means this already
        // succeeded.
        if (null == rangeSeekBar) {
            initViews();
        }

        if (null == slideView) {
            state = State.Prepared;
        }
        else {
            state = State.Preparing;
            // Adds the user rotation to the file's rotation; for example, 0 plus 90 rotates the
            // preview by 90 degrees, while a total of 0 skips the call.
            final int totalRotation = rotation + videoRotation;
            if (0 != totalRotation) {
                slideView.rotateImage(0, totalRotation, displaySize.width, displaySize.height);
            }
            slideView.setSlide(slide, true, slideHolder);
        }
        state = State.Recorded;

        updatePlayButtonVisibility();

        if (null != rangeSeekBar) {
            // Unset bounds default to 0 and the slider maximum. force regenerates both frames;
            // with updateResult true, completion writes no trim extras and schedules no overlay
            // fade.
            trimVideo(-1 != trimStartMs ? trimStartMs : 0, -1 != trimEndMs ? trimEndMs : Math.max(1000, videoDurationMs - 500), true, true);
        }
    } // onResume

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the accept flag, the rotated path, the serialized slide and the result built so
        // far.
        outState.putBoolean(SUBMIT_ENABLED_KEY, submitEnabled);
        outState.putString(PREVIOUS_ROTATED_KEY, previousRotatedPath);
        outState.putByteArray(SLIDE_KEY, BundleUtils.toByteArray(slide));
        outState.putParcelable(RESULT_KEY, resultIntent);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        // Each value falls back to its current field value when the key is missing.
        this.submitEnabled = savedInstanceState.getBoolean(SUBMIT_ENABLED_KEY, this.submitEnabled);
        this.previousRotatedPath = BundleUtils.getStringOrDefault(savedInstanceState, PREVIOUS_ROTATED_KEY, previousRotatedPath);
        this.rotation = savedInstanceState.getInt(ROTATION_ANGLE_KEY, rotation);

        // Only a non-null saved result replaces the fresh Intent made in onCreate.
        final Parcelable result = savedInstanceState.getParcelable(RESULT_KEY);
        if (null != result)
            resultIntent = (Intent)result;

        // The framework calls this between onStart and onResume, so onResume sees the restored
        // slide.
        final byte[] slideData = savedInstanceState.getByteArray(SLIDE_KEY);
        if (slideData != null ) {
            try {
                slide = (Slide)BundleUtils.fromByteArray(slideData);
            }
            catch (InvalidClassException e) {
                AnalyticsHelper.logError("STORY_DETAILS", "internal error on restore state. ", e);
                slide = null;
            }
        }

        // Recomputed because the slide may have been replaced just above.
        imageUri = createImageUri();
        if (null == imageUri) {
            AnalyticsHelper.logDebug("CAN_EDIT", "NO4");
        }

		super.onRestoreInstanceState(savedInstanceState);
	}

    SlideView.SlideListener slideListener = new SlideView.SlideListener() {
        @Override
        public void onReady() {
        }

        // Ends playback only while Playing; videoPlaying is cleared first so that
        // handlePlaybackEnded proceeds.
        @Override
        public void onTimeout() {
            switch (state) {
            case Playing:
                videoPlaying = false;
                handlePlaybackEnded();
                break;
            default:
                // silently ignored.
                break;
            }
        }

        @Override
        public void onImageLoaded(String imagePath) {
            // A null path clears imageUri, which makes canEdit false.
            imageUri = null != imagePath ? Uri.fromFile(new File(imagePath)) : null;
            if (null == imageUri) {
                AnalyticsHelper.logDebug("CAN_EDIT", "NO3: " + imagePath);
            }
        }
    };

    /**
     * Reused decode holder passed every time the slide is loaded into the slide view.
     */
    private ImageResult slideHolder = new ImageResult();

    // sample size for decoding an image of the given size into the requested bounds
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Divides the shorter side by its bound; for example, 4000 by 3000 into 640 by 480 gives
        // round(3000 / 480) = 6, and an image already within bounds gives 1.
        return height > reqHeight || width > reqWidth
                ? width > height ? Math.round((float) height / reqHeight) : Math.round((float) width / reqWidth)
                : 1;
    }

    public String createTempBasePath() {
        // Temp dir plus a millisecond timestamp plus the post-incremented counter, so the first
        // call in a process ends in 0.
        return ServerConfig.getTempDir(this) + File.separatorChar + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(new Date()) + TrimActivity.fileCounter++;
    }

    protected void handlePlaybackEnded() {
        // Stops only when the video is no longer flagged as playing.
        if (!videoPlaying) {
            stopPlayback();
        }
    }

    private void updatePlayButtonVisibility() {
        // Only video slides can be played.
        boolean playable = slide != null && slide.video != null;
        playButton.setVisibility(playable ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Cancels pending timer and fade callbacks so they do not touch views after destruction.
        cancelHideTimer();
        cancelFadeAnimation();

        super.onDestroy();
    }
    private void cancelHideTimer() {
        if (null != hideTimer) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    private void cancelFadeAnimation() {
        if (null != fadeAnimation) {
            fadeAnimation.cancel();
            fadeAnimation = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving by back discards both extracted frames and any recorded rotated file.
        final File tempFile1 = new File(tempPathPrefix + ".begin.jpg");
        tempFile1.delete();

        final File tempFile2 = new File(tempPathPrefix + ".end.jpg");
        tempFile2.delete();

        replacePreviousRotatedPath(null);

        super.onBackPressed();
    }

    /**
     * Acts only when a previous path is held: it deletes that file unless the same path is passed
     * again, then stores the new path.
     */
    public void replacePreviousRotatedPath(String path) {
        if (null != previousRotatedPath) {
            if (path == null || !path.equals(previousRotatedPath)) {
                final File previousFile = new File(previousRotatedPath);
                previousFile.delete();
            }
            previousRotatedPath = path;
        }
    }

    private Uri imageUri = null;

    public void dismissTrimmingOverlay() {
        hideTrimmingOverlay();
    }

    private void refreshSlideView(boolean forceSource) {
        if (null != slideView) {
            slideView.reset();
            if (forceSource) {
                slideView.setSlide(slide, true, slideHolder);
            }
        }
    }

    /**
     * Prefers the slide's local image file and falls back to the disk-cache path for its large
     * thumbnail URL; returns null when neither resolves or the slide has no image.
     */
    protected Uri createImageUri() {
        if (null != slide && null != slide.image) {
            String imagePath = SlideUtils.getLocalImagePath(this, slide);
            if (null == imagePath) {
                String url = SlideUtils.getLargeThumbUrl(slide);
                if (null != url) {
                    ImageCache.getInstance(this);
                    imagePath = ImageCache.getDiskCachePath(this, url);
                }
            }
            if (null != imagePath)
                return Uri.fromFile(new File(imagePath));
        }

        return null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Waits for any running trim worker and dismisses its dialog before the slide view is
        // reset.
        cancelProcessing();

        refreshSlideView(false);
    }

    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks in any other state are ignored, which includes the moment stopPlayback is
            // still reloading.
            switch (state) {
            case Recorded:
                startPlayback();
                break;
            case Playing:
                stopPlayback();
                break;
            default:
                // silently ignored.
                break;
            }
        }
    };

    public void showPlayButton() {
        playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_narration_play, 0, 0);
        playButton.setText(R.string.play_play);
    }

    private TextView trimStartLabel;
    private TextView trimEndLabel;
    private ImageView trimStartThumb;
    private ImageView trimEndThumb;
    private RangeSeekBar<Integer> rangeSeekBar;
    private int videoDurationMs = -1;
    private int videoWidth;
    private int videoHeight;
    private boolean mediaAvailable = false;
    private int videoRotation;
    private boolean videoPlaying = false;
    private View trimmingOverlay;
    private int thumbWidth;

    RangeSeekBar.OnRangeSeekBarChangeListener<Integer> rangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
        // Holds the last values reported while dragging so that onStopTrackingTouch can pass them
        // to trimVideo.
        private Integer minValue;
        private Integer maxValue;

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
            AnalyticsHelper.logDebug("TRIMMING", "ZaldaroUser selected new range values: MIN=" + minValue + ", MAX=" + maxValue);

            this.minValue = minValue;
            this.maxValue = maxValue;

            final String minValueString = SlideUtils.formatMillis(minValue);
            trimStartLabel.setText(minValueString);

            final String maxValueString = SlideUtils.formatMillis(maxValue);
            trimEndLabel.setText(maxValueString);
        }

        @Override
        public void onStartTrackingTouch() {
            // Without media there is no slider, so the overlay is not shown; a pending hide or
            // fade is cancelled so the overlay stays visible while dragging.
            if (mediaAvailable) {
                trimmingOverlay.setVisibility(View.VISIBLE);
                cancelHideTimer();
                cancelFadeAnimation();
            }
        }

        @Override
        public void onStopTrackingTouch() {
            // force and updateResult are false, so only changed bounds get new frames, and
            // completion records the trim and schedules the fade.
            TrimActivity.this.trimVideo(minValue, maxValue, false, false);
        }
    };

    public void trimVideo(final Integer startMs, final Integer endMs, final boolean force, final boolean updateResult) {
        // Only one worker runs at a time; the previous one is interrupted and joined first.
        cancelProcessing();

        processingDialog = ProgressDialogs.createProgressDialog(this, R.string.trim_bar_title, R.string.processing);
        processingDialog.show();
        // Frame extraction runs off the UI thread while the progress dialog is shown.
        processingThread = new Thread() {
            @Override
            public void run() {
                CrashCatcherActivity.install(TrimActivity.this);
                final Thread self = this;

                updateTrimRange(startMs, endMs, force);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A superseded worker's completion returns early, so it cannot clear the
                        // newer worker or its dialog.
                        if (processingThread != self) {
                            return;
                        }
                        processingThread = null;

                        // Both bounds at -1 means no trim was set; otherwise the bounds go into
                        // the result and accept is offered.
                        if (!updateResult) {
                            if (-1 == trimStartMs && -1 == trimEndMs) {
                                resultIntent.putExtra(TRIMMED_KEY, false);
                            }
                            else {
                                resultIntent.putExtra(TRIMMED_KEY, true);
                                resultIntent.putExtra(TRIM_START_KEY, trimStartMs);
                                resultIntent.putExtra(TRIM_END_KEY, trimEndMs);
                                showAcceptButton();
                            }
                            // Timer tasks run on the timer's own thread, so the fade is posted to
                            // the UI thread.
                            hideTimer = new Timer();
                            hideTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fadeAnimation = fadeOutView(trimmingOverlay);
                                        }
                                    });
                                }
                            }, 2000);
                        }
                        processingDialog.dismiss();
                        processingDialog = null;
                    }
                });
            }
        };
        processingThread.start();
    }

    private void cancelProcessing() {
        // join blocks the calling thread until the worker's run method returns.
        if (null != processingThread) {
            // stop existing processing
            processingThread.interrupt();
            try {
                processingThread.join();
            }
            catch (InterruptedException e) {
                // ignore...
            }
            processingThread = null;
        }

        if (null != processingDialog) {
            processingDialog.dismiss();
            processingDialog = null;
        }
    }

	public void updateTrimRange(final Integer startMs, final Integer endMs, boolean force) {
        // Regenerates the start frame when forced or when the start bound changed; Integer and int
        // are compared after unboxing.
        if (force || trimStartMs != startMs) {
            long startTime = System.currentTimeMillis();
            trimStartMs = startMs;
            final String beginPath = tempPathPrefix + ".begin.jpg";

            // The begin frame path is returned to the caller as the slide's first image.
            resultIntent.putExtra(FIRST_IMAGE_KEY, beginPath);
            // Extracts a full-size frame at the start bound, using the video's size and rotation.
            boolean valid = transcoder.get_frame(videoPath, tempPathPrefix + ".begin.jpg", this.trimStartMs, videoWidth, videoHeight, videoRotation);
            if (valid) {
                AnalyticsHelper.logInfo("TIMING", "get_thumb: " + ( System.currentTimeMillis() - startTime ));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long startTime = System.currentTimeMillis();
                        // Decodes the frame within 640 by 480 on the UI thread; its bitmap is used
                        // only when decode returns true, both for the start thumbnail and for the
                        // slide view's image.
                        final boolean deferred = ImageDecoder.decode(TrimActivity.this, Uri.fromFile(new File(beginPath)), 640, 480, RestClient.getUrlFactory(TrimActivity.this), startImage);
                        if (deferred) {
                            final BitmapDrawable d = new BitmapDrawable(startImage.bitmap);
                            ImageCache.setImageDrawableCounted(trimStartThumb, d);

                            slideView.set_drawable(d);
                            slideView.set_local_thumb(d);

                            AnalyticsHelper.logInfo("TIMING", "set_thumb: " + ( System.currentTimeMillis() - startTime ));
                        }
                    }
                });
            }
        }
        // The end bound is checked separately, so moving one handle leaves the other frame alone.
        if (force || trimEndMs != endMs) {
            this.trimEndMs = endMs;

            // get_thumb scales the end frame to thumbWidth, unlike the full-size start frame.
            boolean valid = transcoder.get_thumb(videoPath, tempPathPrefix + ".end.jpg", this.trimEndMs, videoWidth, videoHeight, this.videoRotation, thumbWidth);
            if (valid) {
                AnalyticsHelper.logInfo("TRIM", "done.");
                // handler was created in onCreate on the main thread, so this decode also runs on
                // the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final boolean deferred = ImageDecoder.decode(TrimActivity.this, Uri.fromFile(new File(tempPathPrefix + ".end.jpg")), 640, 480, RestClient.getUrlFactory(TrimActivity.this), endImage);
                        if (deferred) {
                            final BitmapDrawable rotatedImage = new BitmapDrawable(endImage.bitmap);
                            ImageCache.setImageDrawableCounted(trimEndThumb, rotatedImage);
                        }
                    }
                });
            }
        }
    }

    public void prepareRangeControls() {
        showRangeControls();
    }

    private void showRangeControls() {
        cancelHideTimer();
        cancelFadeAnimation();

        // The slider is shown only for video slides whose slider has been built.
        if (slide != null && slide.video != null && rangeSeekBar != null) {
            rangeSeekBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideTrimmingOverlay() {

        cancelHideTimer();

        // Posted through the main-thread handler, so calling this from another thread is allowed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                trimmingOverlay.setVisibility(View.INVISIBLE);
                if (null != rangeSeekBar) {
                    rangeSeekBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public int getPlaybackEnd() {
        // The end is the full duration when unset or within 500 ms of the end; for example, with
        // 8000 ms, 7500 plays to 8000 and 5000 stops at 5000.
        int end = -1 == trimEndMs ? videoDurationMs : trimEndMs + 500 >= videoDurationMs ? videoDurationMs : trimEndMs;
        return end;
    }

    public void showStopButton() {
        playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_narration_stop, 0, 0);
        playButton.setText(R.string.play_stop);
    }

    private void startPlayback() {
        dismissTrimmingOverlay();
        // Plays the slide from the start bound to getPlaybackEnd.
        slideView.onLayoutReady(trimStartMs, getPlaybackEnd());
        // Accept is hidden during playback; stopPlayback restores it from submitEnabled.
        videoPlaying = null != this.slide.video;

        state = State.Playing;
        acceptButton.setVisibility(View.GONE);
        showStopButton();
    }

    private void stopPlayback() {
        // Slide-view callbacks may arrive off the UI thread, so all view changes are posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                acceptButton.setVisibility(submitEnabled ? View.VISIBLE : View.GONE);
                videoPlaying = false;
                prepareRangeControls();
                state = State.Recorded;
                // The play button stays disabled for 500 ms while refreshSlideView reloads the
                // slide, then it is re-enabled with the play icon.
                playButton.setEnabled(false);
                refreshSlideView(true);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPlayButton();
                        playButton.setEnabled(true);
                    }
                }, 500);
            }
        });
    }
}
