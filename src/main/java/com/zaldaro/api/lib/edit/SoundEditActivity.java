/*
 * Lets the user record, play back, mute or remove a voice narration for one slide, shown over a
 * preview of the slide's image or video, and returns the choices to the caller as extras on a
 * result Intent. The slide arrives serialized in the launching Intent and is rebuilt in onCreate;
 * onResume then reads the video's duration, rotation and trim range and loads the preview. The
 * record, play, mute and remove listeners move a single State value between Recording, Recorded
 * and Playing, and each change adds extras to resultIntent. The accept button returns that Intent
 * with RESULT_OK, and cancel returns RESULT_CANCELED.
 */
package com.zaldaro.api.lib.edit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldaro.R;
import com.zaldaro.api.lib.data.VideoTranscodingParameters;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.slideview.SlideView;
import com.zaldaro.api.lib.slideview.SlideViewImage;
import com.zaldaro.api.lib.slideview.SlideViewVideo;
import com.zaldaro.transcode.Transcoder;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.obdarix.util.catcher.CrashCatcherActivity;
import org.obdarix.util.misc.DeserializeException;

import unnamed.AnalyticsHelper;
import unnamed.Dimensions;
import unnamed.ImageCache;
import unnamed.BundleUtils;
import unnamed.WakeLockHolder;
import unnamed.ImageResult;
import unnamed.AudioPlayer;
import unnamed.StoragePaths;
import unnamed.SlideUtils;

public class SoundEditActivity extends FragmentActivity {
    /**
     * Key in the "audio" preferences that selects the encoder; a stored value of 1, which is also
     * the default, chooses AAC and any other value chooses AMR_NB.
     */
    private static final String CODER_KEY = "coder";
    private static final String LOG_TAG = "SlideEditTest";
    private static final String HAS_AUDIO_EXTRA = "com.zaldaro.HAS_AUDIO";
    private static final String FILE_PATH_EXTRA = "com.zaldaro.FILE_PATH";
    private static final String SUBMIT_ENABLED_EXTRA = "com.zaldaro.SUBMIT_ENABLED";
    private static final String ROTATION_ANGLE_EXTRA = "com.zaldaro.ROTATION_ANGLE";
    private static final String PREVIOUS_ROTATED_EXTRA = "com.zaldaro.PREVIOUS_ROTATED";
    public static final String AUDIO_PATH_EXTRA = "com.zaldaro.AUDIO_PATH";
    private static final boolean ENABLED = true;
    public static final String SLIDE_EXTRA = "com.zaldaro.SLIDE";
    public static final String RESULT_EXTRA = "com.zaldaro.RESULT";
    public static final String AUDIO_REMOVED_EXTRA = "com.zaldaro.audio_removed";
    public static final String AUDIO_MEDIA_ID_EXTRA = "com.zaldaro.audio_media_id";
    public static final String AUDIO_ADDED_EXTRA = "com.zaldaro.audio_added";
    public static final String SLIDE_POSITION_EXTRA = "com.zaldaro.slide_position";
    public static final String REMOVE_AUDIO_EXTRA = "com.zaldaro.remove_audio";
    public static final String REMOVE_AUDIO_CHANGED_EXTRA = "com.zaldaro.remove_audio_changed";
    public static final String TRIM_START_EXTRA = "com.zaldaro.trim_start";
    public static final String TRIM_END_EXTRA = "com.zaldaro.trim_end";
    private static final String AUDIO_PREFS_NAME = "audio";
    /**
     * This field is static, so its value is shared by all instances of this activity.
     * setUpControls resets it in onCreate, startRecording replaces it with a new file, and
     * onRestoreInstanceState may replace it.
     */
    private static String audioFilePath = null;
    private Slide slide;
    private Button playButton;
    private Button removeButton;
    private Dimensions screenSize;
    private String videoPath;
    private int videoWidth;
    private int videoHeight;
    private TextView timerView;
    private Timer timer;
    private Button recordButton;
    private Button removeNarrationButton;
    private View recordMessageView;
    View acceptButton;
    SlideView slideView;
    /**
     * Used only for get_info and the duration, size and rotation getters in loadSlideVideoInfo, so
     * its progress callback is left empty.
     */
    final Transcoder transcoder = new Transcoder(new Transcoder.Callback() {
        @Override
        public void onTranscoderProgress(int i) {
        }
    });
    /**
     * Holds a wake lock that onCreate acquires and that onStart and onStop take and give back.
     */
    final WakeLockHolder tracker = new WakeLockHolder();

    protected int rotationAngle = 0;
    /**
     * -1 in either bound means no trim; loadSlideVideoInfo overwrites both from the video's stored
     * parameters when they are present.
     */
    protected int trimStart = -1;
    protected int trimEnd = -1;
    /**
     * Toggled by the mute button and also seeded in loadSlideVideoInfo, where a REMOVE_AUDIO_EXTRA
     * already in resultIntent takes precedence over the stored stripAudio flag.
     */
    protected boolean muted = false;

    View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All five extras are written on every tap, so the last tap decides what the caller
            // receives.
            muted = !muted;
            resultIntent.putExtra(REMOVE_AUDIO_CHANGED_EXTRA, true);
            // The editor attaches the video again with these bounds, so the trim range is kept.
            resultIntent.putExtra(TRIM_START_EXTRA, trimStart);
            resultIntent.putExtra(TRIM_END_EXTRA, trimEnd);
            if (muted) {
                resultIntent.putExtra(REMOVE_AUDIO_EXTRA, true);
                markSubmitEnabled();
                showUnmuteLabel();
            }
            else {
                resultIntent.putExtra(REMOVE_AUDIO_EXTRA, false);
                markSubmitEnabled();
                showMuteLabel();
            }
        }
    };

    Handler handler = new Handler();

    View.OnClickListener removeAudioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the result extras and the visibility of the remove button change here; the file
            // at audioFilePath is not deleted.
            clearAudio();
            showRecordIcon();
            updateRecordButton();
            markSubmitEnabled();
        }
    };
    /**
     * Path of a file that discardPreviousFile deletes on cancel, accept or back; it is only ever
     * set from saved instance state.
     */
    private String previousRotatedPath = null;
    private AudioPlayer audioPlayer = new AudioPlayer();
    private MediaRecorder mediaRecorder = null;
    private boolean recording = false;
    /**
     * Collects every extra the caller gets back, and is returned only when accept is pressed. It
     * is saved and restored with the instance state so the choices survive recreation.
     */
    private Intent resultIntent = new Intent();
    /**
     * Decides whether the accept button comes back after recording or playback; once
     * markSubmitEnabled sets it, nothing in this class clears it.
     */
    private boolean submitEnabled = false;
    /**
     * True while the slide has a narration, whether it came with the slide or was just recorded;
     * it controls the remove button and part of the play button's visibility.
     */
    private boolean hasAudio = false;
    public enum State {
        Init, Preparing, Prepared, Recording, RecordingStop, Recorded, Playing, Browsing
    }
    /**
     * Only Init, Preparing, Prepared, Recording, RecordingStop, Recorded and Playing are ever
     * assigned; onResume always leaves the state at Recorded.
     */
    private State state = State.Init;

    View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Starting a new recording drops the existing narration first. The recorder writes to
            // a new audioFilePath.
            if (hasAudio) {
                clearAudio();
            }
            // RecordingStop, Playing and Browsing have no case, so taps during playback or inside
            // the 500 ms stop delay are ignored.
            switch (state) {
                case Init:
                case Preparing:
                case Prepared:
                case Recorded:
                    toggleRecording(true);
                    break;
                case Recording:
                    // Moving to RecordingStop right away keeps a second tap inside the 500 ms
                    // window from scheduling a second stop.
                    state = State.RecordingStop;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toggleRecording(false);
                        }
                    }, 500);
                    break;
            }
        }
    };

    private void clearAudio() {
        // Only the result extras and the remove button change here; the file at audioFilePath
        // stays on disk.
        hasAudio = false;
        resultIntent.putExtra(AUDIO_ADDED_EXTRA, false);
        resultIntent.putExtra(AUDIO_REMOVED_EXTRA, true);
        updateRemoveButton();
    }

    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In any state other than Recorded or Playing, for example while recording, a play tap
            // does nothing.
            switch (state) {
                case Recorded:
                    startPlayback();
                    break;
                case Playing:
                    stopPlayback();
                    break;
            }
        }
    };

    /**
     * True only when loadSlideVideoInfo could read the slide's video; when it is false, the mute
     * button stays hidden even through setRemoveVisible.
     */
    private boolean mediaReady = false;
    /**
     * Video length in milliseconds from the Transcoder, or -1 when there is no readable video;
     * getPlaybackPosition returns it as the end point when there is no trim.
     */
    private int videoDuration = -1;
    private int videoRotation = 0;
    /**
     * audioPlaying and videoPlaying follow the two playback sources separately, so onPlaybackEnded
     * stops playback only once both are false.
     */
    private boolean audioPlaying = false;
    private boolean videoPlaying = false;

    private Uri audioUri = null;

    SlideView.SlideListener slideViewListener = new SlideView.SlideListener() {
        @Override
        public void onImageLoaded(String fileName) {
            // The loaded file name replaces the Uri worked out by resolveAudioUri; a null name
            // clears it and is logged.
            audioUri = fileName != null ? Uri.fromFile(new java.io.File(fileName)) : null;
            if (audioUri == null) {
                AnalyticsHelper.logDebug("CAN_EDIT", "NO3: " +fileName);

            }
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onTimeout() {
            // A timeout from the slide view is treated as the end of the video, but only while
            // Playing.
            switch (state) {
                case Playing:
                    videoPlaying = false;
                    onPlaybackEnded();
                    break;
            }
        }
    };

    /**
     * Passed to every setSlide call, so each reload of the preview shares the same load-state
     * object.
     */
    private ImageResult slideLoadState = new ImageResult();

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The crash handler is installed before super.onCreate so that failures during the rest of
    	// creation are covered too.
    	CrashCatcherActivity.install(this);
        super.onCreate(savedInstanceState);
        tracker.acquireWakeLock(this, 6, "SlideEdit");
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.slide_edit_narration);

        TextView titleView = (TextView) findViewById(R.id.bar_title);
        titleView.setText(getString(R.string.narration_bar_title));
        playButton = (Button) findViewById(R.id.audio_play);
        recordButton = (Button) findViewById(R.id.audio_record);
        removeButton = (Button) findViewById(R.id.remove_audio);
        removeNarrationButton = (Button) findViewById(R.id.narration_remove);
        recordButton = (Button) findViewById(R.id.audio_record);
        recordMessageView = findViewById(R.id.record_message_text_view);
        timerView = (TextView) findViewById(R.id.timer);
        timerView.setShadowLayer(2, 1, 1, Color.BLACK);

        submitEnabled = false;
        screenSize = ImageCache.getScreenSize(this);

        acceptButton = findViewById(R.id.accept_button);
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discardPreviousFile(null);
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discardPreviousFile(null);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        // A slide that cannot be deserialized leaves slide null; later steps check for null, so
        // the screen still opens, but with no preview.
        try {
            slide = (Slide) BundleUtils.fromByteArray(getIntent().getByteArrayExtra(SLIDE_EXTRA));
        }
        catch (InvalidClassException e) {
            AnalyticsHelper.logError("STORY_DETAILS", "internal error on activity creation. ", e);
            slide = null;
        }
        audioUri = resolveAudioUri();
        if (audioUri == null) {
            AnalyticsHelper.logDebug("CAN_EDIT", "NO1");
        }
        // setUpControls needs slide to be set already, because it picks audioFilePath from the
        // slide's existing audio.
        setUpControls();
        playButton.setOnClickListener(playClickListener);
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // in order
        // to control this activity volume from buttons.
        createSlideView();
        // hasAudio is set after the slide view is created, and only from whether the slide already
        // carries audio.
        hasAudio = slide != null && slide.audio != null;
        updateRecordButton();
        updateRemoveButton();
        hideRecordingViews();
    }

    private void hideRecordingViews() {
        recordMessageView.setVisibility(View.INVISIBLE);
        timerView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStart() {
        tracker.acquire();
        super.onStart();
    }

    @Override
    protected void onStop() {
        tracker.release();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The state passes through Init and Preparing or Prepared while the preview loads, then is
        // set to Recorded so the play button works at once.
        state = State.Init;
        showRecordIcon();
        if (slide != null) {
            resultIntent.putExtra(SLIDE_POSITION_EXTRA, slide.index);
        }
        // slide text
        if (slide != null) {
            AnalyticsHelper.logInfo("SlideEdit", slide.text);
        }
        else {
            AnalyticsHelper.logError("SlideEdit", "NO SLIDE");
        }

        // A missing or unreadable video resets videoDuration to -1, so an older value cannot be
        // used for the playback end.
        mediaReady = loadSlideVideoInfo();
        if (!mediaReady) {
            videoDuration = -1;
        }

        if (slideView == null) {
            state = State.Prepared;
            showRecordIcon();
        }
        else {
            state = State.Preparing;
            // The user's rotation and the rotation stored in the video are added together; for
            // example, 90 plus 180 gives 270, and a sum of 0 skips the rotate call.
            int rotation = rotationAngle + videoRotation;
            if (rotation != 0) {
                slideView.rotateImage(0, rotation, screenSize.width, screenSize.height);
            }
            // The slide is loaded only after any rotation, so the preview shows it already turned.
            slideView.setSlide(slide, true, slideLoadState);
        }
        state = State.Recorded;
        updateRecordButton();
        updateRemoveButton();
        setUpRemoveButton();
    }

    public void setUpControls() {
        // setup audio file
        audioFilePath = null;
        // audioFilePath is cleared first, so a value left by an earlier instance is never reused
        // by mistake.
        if (slide != null && slide.audio != null) {
            // existing audio
            audioFilePath = SlideUtils.getAudioPath(this, slide);
        }
        if (audioFilePath == null) {
            // The existing narration path wins; otherwise a new timestamped path with the .3gp
            // extension is prepared for the next recording.
            audioFilePath = createAudioFilePath() + ".3gp";
        }

        audioPlayer.setListener(new AudioPlayer.CompletionListener() {
            @Override
            public void onComplete() {
                audioPlaying = false;
                onPlaybackEnded();
                // startPlayback lowered the preview volume; it is restored to full here unless the
                // user muted the video.
                if (slideView != null && ! muted) {
                    // restore volume
                    slideView.set_volume(1.0f);
                }
            }
        });

        recordButton.setOnClickListener(recordClickListener);
        recordButton.setSoundEffectsEnabled(false);

        removeNarrationButton.setOnClickListener(removeAudioClickListener);
        removeNarrationButton.setSoundEffectsEnabled(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(HAS_AUDIO_EXTRA, hasAudio);
        // audioFilePath is static, so saving it is what carries a newly recorded path across
        // recreation of the activity.
        outState.putString(FILE_PATH_EXTRA, audioFilePath);
        outState.putBoolean(SUBMIT_ENABLED_EXTRA, submitEnabled);
        outState.putString(PREVIOUS_ROTATED_EXTRA, previousRotatedPath);
        // The slide is saved as serialized bytes, the same form the launching Intent uses, so
        // onRestoreInstanceState can rebuild it with the same helper.
        outState.putByteArray(SLIDE_EXTRA, BundleUtils.toByteArray(slide));
        outState.putParcelable(RESULT_EXTRA, resultIntent);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Each value falls back to its current field value when the key is missing from the
        // bundle.
        hasAudio = savedInstanceState.getBoolean(HAS_AUDIO_EXTRA, hasAudio);
        audioFilePath = BundleUtils.getStringOrDefault(savedInstanceState, FILE_PATH_EXTRA, audioFilePath);
        submitEnabled = savedInstanceState.getBoolean(SUBMIT_ENABLED_EXTRA, submitEnabled);
        previousRotatedPath = BundleUtils.getStringOrDefault(savedInstanceState, PREVIOUS_ROTATED_EXTRA, previousRotatedPath);
        rotationAngle = savedInstanceState.getInt(ROTATION_ANGLE_EXTRA, rotationAngle);
        // Restoring resultIntent as a whole keeps all extras gathered before recreation, including
        // the mute choice that loadSlideVideoInfo reads back.
        Parcelable result = savedInstanceState.getParcelable(RESULT_EXTRA);
        if (result != null) {
            resultIntent = (Intent) result;
        }
        byte[] bytes = savedInstanceState.getByteArray(SLIDE_EXTRA);
        if (bytes != null) {
            try {
                slide = (Slide) BundleUtils.fromByteArray(bytes);
            }
            catch (InvalidClassException e) {
                AnalyticsHelper.logError("STORY_DETAILS", "internal error on restore state. ", e);
                slide = null;
            }
        }

        // The Uri is worked out again because the restored slide may differ from the one read in
        // onCreate.
        audioUri = resolveAudioUri();
        if (audioUri == null) {
            AnalyticsHelper.logDebug("CAN_EDIT", "NO4");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onPlaybackEnded() {
        // Called when either source finishes; playback stops only after both the narration and the
        // video have ended.
        if (audioPlaying || videoPlaying) {
            return;
        } // wait for other end
        stopPlayback();
    }

    private void updateRecordButton() {
        // && binds tighter than ||, so the play button shows when there is narration or when the
        // slide has a video.
        boolean videoAttached = hasAudio || slide != null && slide.video != null;
        playButton.setVisibility(videoAttached ? View.VISIBLE : View.INVISIBLE);
    }

    void updateRemoveButton() {
        removeNarrationButton.setVisibility(hasAudio ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        discardPreviousFile(null);
        super.onBackPressed();
    }

    /**
     * Deletes the file at previousRotatedPath unless newPreviousPath names that same file, then
     * records newPreviousPath; called with null, it deletes the file and clears the field, and it
     * does nothing when no path is stored.
     */
    public void discardPreviousFile(String newPreviousPath) {
        if (null != previousRotatedPath) {
            if (null == newPreviousPath || !newPreviousPath.equals(previousRotatedPath)) {
                // discard older document:
                new java.io.File(previousRotatedPath).delete();
            }
            previousRotatedPath = newPreviousPath;
        }
    }

    protected void markSubmitEnabled() {
        submitEnabled = true;
        acceptButton.setVisibility(View.VISIBLE);
    }

    private void setUpRemoveButton() {
        removeButton.setOnClickListener(muteClickListener);
        if (muted) {
            showUnmuteLabel();
        }
        else {
            showMuteLabel();
        }
        // Without readable video there is nothing to mute, so the mute button is hidden.
        if (!mediaReady) {
            removeButton.setVisibility(View.INVISIBLE);
        }
    }

    private void createSlideView() {
        if (slide == null) {
            AnalyticsHelper.logError("SlideEdit", "Invalid state. null == slide.");
            recordButton.setEnabled(true);
        }
        else {
            // An image takes precedence over a video; a slide with neither gets no slide view, and
            // onResume then goes straight to Prepared.
            if (slide.image != null) {
                slideView = new SlideViewImage(this);
            }
            else if (slide.video != null) {
                slideView = new SlideViewVideo(this);
            }
            else {
                return;
            }
            slideView.set_edit_mode(true);
            // The preview's own audio is turned off, so only the narration and the volume set in
            // startPlayback decide what is heard.
            slideView.set_audio_enabled(false);
            slideView.set_subtitle_enabled(false);
            slideView.inflateLayout(this);
            slideView.setListener(slideViewListener);
            ((FrameLayout) findViewById(R.id.content_holder)).addView(slideView, 0);
        }
    }

    protected SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void toggleRecording(boolean startRecording) {
        if (startRecording) {
            startRecording();
            acceptButton.setVisibility(View.INVISIBLE);
        }
        else {
            stopRecording();
            acceptButton.setVisibility(submitEnabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void startPlayback() {
        // Narration counts only when hasAudio is set and the file exists on disk; otherwise only
        // the video plays.
        boolean recordedAudio = hasRecordedAudio();
        if (slideView != null) {
            // With narration, the video is turned almost fully down (0.02) so the voice is clear;
            // without narration, it plays at 0.8; when muted, it is silent.
            if (muted) {
                slideView.set_volume(0.0f);
            }
            else {
                if (recordedAudio) {
                    slideView.set_volume(0.02f);
                }
                else {
                    slideView.set_volume(0.8f);
                }
            }
            // The preview plays from the trim start to the end point given by getPlaybackPosition.
            slideView.onLayoutReady(trimStart, getPlaybackPosition());
        }
        // slide cannot be null here, because slideView is only created for a non-null slide.
        videoPlaying = slideView != null && slide.video != null;
        if (recordedAudio) {
            audioPlaying = true;
            audioPlayer.setDataSource(audioFilePath);
            audioPlayer.setVolume(1.0f);
            audioPlayer.setPlaying(true);
        }
        this.state = State.Playing;
        // Recording, removing narration and submitting are all blocked until stopPlayback enables
        // them again.
        recordButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_narration_disabled, 0, 0);
        recordButton.setEnabled(false);
        removeNarrationButton.setEnabled(false);
        setRemoveVisible(false);
        acceptButton.setVisibility(View.INVISIBLE);
        showStopPlaybackIcon();
    }

    protected boolean hasRecordedAudio() {
        return hasAudio && audioFilePath != null && new java.io.File(audioFilePath).exists();
    }

    public void showStopPlaybackIcon() {
        playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_narration_stop, 0, 0);
        playButton.setText(R.string.play_stop);
    }

    public void showUnmuteLabel() {
        removeButton.setText(R.string.unmute);
    }

    public void showMuteLabel() {
        removeButton.setText(R.string.mute);
    }

    public int getPlaybackPosition() {
        // Treats an end within 500 ms of the real end as untrimmed. For example, with a 10000 ms
        // video, trimEnd 9600 gives 9600 + 500 = 10100 ≥ 10000 and returns 10000, while trimEnd
        // 5000 returns 5000.
        if (-1 == trimEnd) {
            return videoDuration;
        }
        else if (trimEnd + 500 >= videoDuration) {
            return videoDuration;
        }
        return trimEnd;
    }

    private void stopPlayback() {
        // Posted to the UI thread because it is reached from player and slide-view callbacks as
        // well as from the play button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRemoveVisible(true);
                acceptButton.setVisibility(submitEnabled ? View.VISIBLE : View.INVISIBLE);

                audioPlaying = videoPlaying = false;
                audioPlayer.setPlaying(false);
                state = State.Recorded;
                // The play button stays disabled while the preview reloads, and the delayed
                // runnable below enables the buttons again 500 ms later.
                playButton.setEnabled(false);
                resetSlideView(true);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPlayIcon();
                        showRecordIcon();
                        recordButton.setEnabled(true);
                        removeNarrationButton.setEnabled(true);
                        playButton.setEnabled(true);
                    }
                }, 500);
            }
        });
    }

    int chooseSampleRate() {
        // getMinBufferSize returns a positive size only for a supported configuration; the rates
        // are tried from lowest to highest, so the lowest supported one wins, and 8000 is used if
        // none passes.
        final int[] desiredRates = new int[] {8000, 11025, 16000, 22050, 44100, 48000};
        for (int rate : desiredRates) {
            if (0 < AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT)) {
                return rate;
            }
        }
        return 8000;
    }

    private void startRecording() {
        // Set to true when the first prepare throws IOException, which triggers one retry with a
        // new recorder and AMR_NB.
        boolean mIsPrepard = false;
        if (slideView != null) {
            slideView.set_audio_enabled(false);
        }
        // Every recording writes to a new timestamped file rather than over the previous one.
        audioFilePath = createAudioFilePath() + ".3gp";

        createMediaRecorder();

        int sr = chooseSampleRate();
        AnalyticsHelper.logDebug("SlideEdit", "supported sampling rate is: " + sr);
        SharedPreferences audioPrefs = getAudioPreferences();
        // Missing preferences default to 1, which selects AAC on devices where supportsAacEncoding
        // is true.
        int coder = audioPrefs.getInt(CODER_KEY, 1);
        boolean useAAC = 1 == coder;
        if (supportsAacEncoding() && useAAC) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioChannels(1);
            // Bit rate is twice the sample rate, clamped to 32000 to 128000; for example, 8000 Hz
            // gives 16000, which is raised to 32000, and 44100 Hz gives 88200, which is kept.
            mediaRecorder.setAudioEncodingBitRate(Math.min(128000, Math.max(32000, sr * 2)));
            mediaRecorder.setAudioSamplingRate(sr);
        }
        else {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }

        try {
            mediaRecorder.prepare();
        }
        catch (IOException e) {
            AnalyticsHelper.logError(LOG_TAG, "prepare() failed", e);
            mIsPrepard = true;
        }

        try {
            if (mIsPrepard) {
                // MediaRecorder cannot be prepared again after a failed prepare, so it is released
                // and rebuilt with the same source, format and file before AMR_NB is tried.
                mediaRecorder.release();
                createMediaRecorder();
                // fall back to AMR NB
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mediaRecorder.prepare();
            }
            mediaRecorder.start();
            recording = true;
        }
        catch (Exception e) {
            mediaRecorder.release();
            mediaRecorder = null;
            Toast.makeText(this, "Unable to init audio recording", Toast.LENGTH_LONG).show();
            return;
        }
        showStopRecordingIcon();

        if (slideView != null) {
            // The silent preview plays along with the recording so the user can time the narration
            // to the slide.
            slideView.set_volume(0.0f);
            slideView.onLayoutReady(trimStart, getPlaybackPosition());
        }
        state = State.Recording;
        playButton.setVisibility(View.INVISIBLE);
        recordMessageView.setVisibility(View.VISIBLE);
        setRemoveVisible(false);
        // The timer starts only after the recorder has started, so the elapsed time matches the
        // recording.
        startTimer();
    }

    private void startTimer() {
        final long started = System.currentTimeMillis();
        timerView.setVisibility(View.VISIBLE);

        timer = new Timer();
        // TimerTask runs on the Timer's own thread, so each tick hands the text update to the UI
        // thread; elapsed time is measured from the start, refreshed every 500 ms.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timerView.setText(SlideUtils.formatDuration(System.currentTimeMillis() - started));
                    }
                });
            }
        }, 0, 500);
    }

    private void stopTimer() {
        timerView.setVisibility(View.INVISIBLE);
        recordMessageView.setVisibility(View.INVISIBLE);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void showStopRecordingIcon() {
        recordButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_narration_stop, 0, 0);
        recordButton.setText(R.string.record_stop);
    }

    protected void createMediaRecorder() {
        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs the source, output format and output file set in this order before
        // an encoder is chosen; callers set the encoder and then call prepare.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setOutputFile(audioFilePath);
    }

    protected boolean supportsAacEncoding() {
        // Only API level 10 and higher are treated as able to record AAC; older devices fall back
        // to AMR_NB.
        return 9 < Build.VERSION.SDK_INT;
    }

    private void stopRecording() {
        stopTimer();
        removeNarrationButton.setVisibility(View.VISIBLE);
        acceptButton.setVisibility(submitEnabled ? View.VISIBLE : View.INVISIBLE);
        // stop is called only when start succeeded; the recorder is then released either way so
        // the microphone is freed.
        if (recording) {
            recording = false;
            if (mediaRecorder != null) {
                mediaRecorder.stop();
            }
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        // The preview is reloaded so it stops and returns to the start of the slide.
        resetSlideView(true);
        onRecordingSaved();
    }

    public void showRecordIcon() {
        recordButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_narration, 0, 0);
        recordButton.setText(R.string.record_record);
    }

    private void onRecordingSaved() {
        state = State.Recorded;
        // Only now does the new file count as the narration; its path is written to the result
        // with media id -1 and submitting is enabled.
        hasAudio = true;

        showRecordIcon();
        recordButton.setEnabled(true);
        updateRecordButton();
        updateRemoveButton();
        setRemoveVisible(true);

        // refresh outer representation
        resultIntent.putExtra(AUDIO_ADDED_EXTRA, true);
        resultIntent.putExtra(AUDIO_REMOVED_EXTRA, false);
        resultIntent.putExtra(AUDIO_PATH_EXTRA, audioFilePath);
        resultIntent.putExtra(AUDIO_MEDIA_ID_EXTRA, -1L);
        markSubmitEnabled();
    }

    protected void setRemoveVisible(boolean visible) {
        // The mute button is shown or hidden only when the video could be read, so callers cannot
        // reveal it for a slide without a usable video.
        if (mediaReady) {
            removeButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void resetSlideView(boolean init) {
        if (slideView != null) {
            slideView.reset();
            if (init) {
                slideView.setSlide(slide, true, slideLoadState);
            }
        }
    }

    protected Uri resolveAudioUri() {
        // Despite the name, this returns a file Uri for the slide's image: the local image path if
        // there is one, otherwise the disk-cache path for the large thumbnail URL, and null for
        // slides without an image.
        if (null != slide && null != slide.image) {
            String localPath = SlideUtils.getLocalImagePath(this, slide);
            if (null == localPath) {
                String url = SlideUtils.getLargeThumbUrl(slide);
                if (null != url) {
                    ImageCache.getInstance(this);
                    localPath = ImageCache.getDiskCachePath(this, url);
                }
            }
            return (null != localPath) ? Uri.fromFile(new java.io.File(localPath)) : null;
        }
        return null;
    }

    public String createAudioFilePath() {
        // Creates the audio folder under the base storage directory if needed and returns a path
        // without extension, named after the current time down to the millisecond; callers append
        // ".3gp".
        String path = StoragePaths.getBaseStorageDir(this).getAbsolutePath() + File.separatorChar + "audio";
        new File(path).mkdirs();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
        String dateStr = sdf.format(new Date());
        String name = path + File.separatorChar + dateStr;
        return name;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
        // Player and recorder are released when the activity leaves the foreground; the preview is
        // reset without reloading, because onResume loads it again.
        audioPlayer.release();
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        resetSlideView(false);
    }

    public void showPlayIcon() {
        playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_narration_play, 0, 0);
        playButton.setText(R.string.play_play);
    }

    private boolean loadSlideVideoInfo() {
        if (null != slide && null != slide.video) {
            // The video reference is replaced with the value returned by the refresh before its
            // parameters are read.
            slide.video = SlideUtils.refreshTicket(this, slide.video);
            VideoTranscodingParameters params = null;
            try {
                // Parameters that cannot be deserialized leave params null, and the video path is
                // then resolved from the slide instead.
                params = slide.video.getVideoParameters();
            }
            catch (DeserializeException e) {
            } // invalid format.
            if (null != params) {
                if (!SlideUtils.isReadableFile(params.codec)) {
                    AnalyticsHelper.logError("ROTATION", "!media_exists");
                    return false;
                }
                // The file path comes from params.codec and the trim bounds from params.width and
                // params.height, as stored.
                videoPath = params.codec;
                trimStart = params.width;
                trimEnd = params.height;
                muted = resultIntent.getBooleanExtra(REMOVE_AUDIO_EXTRA, params.stripAudio);
            }
            else {
                videoPath = SlideUtils.resolveLocalPath(this, slide.video);
            }
            // A null path or a failed get_info counts as unreadable video, so mediaReady stays
            // false and the mute button is hidden.
            if (null == videoPath || !transcoder.get_info(videoPath)) {
                AnalyticsHelper.logError("ROTATION", "!get_info");
                return false;
            }
            videoDuration = transcoder.getDuration();
            videoWidth = transcoder.getWidth();
            videoHeight = transcoder.getHeight();
            videoRotation = transcoder.getRotation();
            return true;
        }
        else {
            return false;
        }
    }
}
