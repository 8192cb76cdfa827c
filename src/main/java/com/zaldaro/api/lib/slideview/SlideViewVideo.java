/*
 * Video slide that plays a clip in a VideoView alongside the base class's optional narration and
 * reports the end once both have finished. setSlide picks the video source and optional start and
 * end positions. The VideoView's prepared and error callbacks, onLayoutReady and onMediaReady all
 * lead to tryStart, which proceeds only when the slide is shown and both video and audio have
 * prepared or failed. The video side completes when the clip ends, when it fails, or when a 500 ms
 * polling timer reaches endPosition. notifyFinishedIfDone sends onTimeout once the narration is
 * also done. The still picture is hidden during playback and shown again by reset.
 */
package com.zaldaro.api.lib.slideview;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaldaro.R;
import com.zaldaro.api.lib.data.VideoTranscodingParameters;
import com.zaldaro.api.lib.domain.Slide;

import java.util.Timer;
import java.util.TimerTask;

import org.obdarix.util.misc.DeserializeException;
import org.obdarix.util.zoom.TouchImageView;

import unnamed.CacheStore;
import unnamed.AnalyticsHelper;
import unnamed.ImageResult;
import unnamed.SlideUtils;

public class SlideViewVideo extends SlideView {

  /**
   * Looked up in inflateLayout; the methods that use it assume that call has run.
   */
  volatile VideoView videoView = null;

  protected volatile boolean prepared = false;

  protected volatile boolean completed = false;

  /**
   * Start and end positions; -1 means unset, giving a seek to 0 and no end timer.
   */
  private int startPosition = -1;

  private int endPosition = -1;

  /**
   * Set from the parameters' stripAudio and applied as volume 0 when playback starts.
   */
  private boolean muted = false;

  /**
   * True from tryStart until reset; the position timer stops itself once this is false.
   */
  private boolean playing;

  protected boolean hasError;

  private Timer positionTimer;

  /**
   * True when transcoding parameters supplied the positions, so onLayoutReady keeps them.
   */
  private boolean hasParameters = false;

  private String slideName = "<unnamed>";

  public void set_name(String name) {
    this.slideName = name;
  }

  public SlideViewVideo(Context context) {
    super(context);
  }

  public SlideViewVideo(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected int get_layout_id() {
    return R.layout.slide_video;
  }

  /**
   * The base call already tried to attach the touch listener while videoView was still null, so it
   * is applied again here to reach the video.
   */
  @Override
  public View inflateLayout(Context context) {
    View view = super.inflateLayout(context);

    this.videoView = (VideoView) view.findViewById(R.id.video);
    this.setOnTouchListenerX(this.touchListener);
    this.videoView.set_volume(this.volume);
    this.hasError = false;

    // A failure counts the video as completed. Before preparation it goes through tryStart so the
    // slide can still become ready; after preparation it checks for the end.
    this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        AnalyticsHelper.logError("SlideViewVideo", SlideViewVideo.this.slideName + ": Video error.");
        SlideViewVideo.this.completed = true;
        SlideViewVideo.this.hasError = true;
        SlideViewVideo.this.handler.post(new Runnable() {

          @Override
          public void run() {
            Toast
                .makeText(SlideViewVideo.this.getContext(), R.string.video_load_error,
                    Toast.LENGTH_SHORT).show();
          }

        });
        if (SlideViewVideo.this.prepared) {
          SlideViewVideo.this.notifyFinishedIfDone();
        }
        else {
          SlideViewVideo.this.tryStart();
        }
        return true;
      }
    });

    this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

      @Override
      public void onPrepared(MediaPlayer mp) {
        AnalyticsHelper.logDebug("VIDEO", "Prepared: " + SlideViewVideo.this.getSlide().text);
        SlideViewVideo.this.prepared = true;
        SlideViewVideo.this.tryStart();
      }
    });

    // After an error, the error path has already reported, so completion adds nothing.
    this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

      @Override
      public void onCompletion(MediaPlayer mp) {
        AnalyticsHelper.logInfo("SlideViewVideo", SlideViewVideo.this.slideName + ": Video complete.");
        SlideViewVideo.this.completed = true;
        if (!SlideViewVideo.this.hasError) {
          SlideViewVideo.this.notifyFinishedIfDone();
        }
      }
    });

    return view;
  }

  /**
   * Returns true when the start conditions held. Every callback that can satisfy them calls this,
   * so whichever event comes last does the work; finished is cleared here, which allows one
   * onTimeout per start.
   */
  protected boolean tryStart() {
    if (this.isReady() && (this.prepared || this.hasError)
        && (this.audioPlayer == null || this.audioPrepared || this.audioError)) {

      this.finished = false;
      this.playing = true;

      if (!this.hasError) {

        AnalyticsHelper.logDebug("SlideViewVideo", this.slideName + ": try_start: STARTED...");

        // Hide the still picture while the video plays.
        ImageView picture = SlideViewVideo.this.getPicture();
        if (picture != null) {
          picture.setVisibility(View.INVISIBLE);
        }
        if (this.muted) {
          this.videoView.set_volume(0);
        }
        else {
          this.videoView.set_volume(this.volume);
        }
        if (-1 != this.startPosition) {
          AnalyticsHelper.logDebug("SlideViewVideo", this.slideName + ": try_start: seek to: "
              + this.startPosition);
          this.videoView.seekTo(this.startPosition);
        }
        else {
          AnalyticsHelper.logDebug("SlideViewVideo", this.slideName + ": try_start: seek to: 0...");
          this.videoView.seekTo(0);
        }
        this.startPositionTimer();
      }
      else {
        AnalyticsHelper.logError("SlideViewVideo", this.slideName + ": try_start: NOT STARTED, error...");
      }

      if (this.audioPlayer != null && !this.audioError) {
        this.startAudio();
      }
      if (this.listener != null) {
        this.listener.onReady();
      }
      return true;
    }

    AnalyticsHelper.logDebug("SlideViewVideo", this.slideName + ": try_start: WAITING...");

    return false;
  }

  /**
   * Runs only with an end position, polling every 500 ms after a 500 ms delay on the Timer thread.
   * With endPosition 12000, a poll that reads 12100 stops polling and posts the pause and the
   * completion to the handler.
   */
  public void startPositionTimer() {
    if (-1 != this.endPosition) {
      this.cancelPositionTimer();
      this.positionTimer = new Timer();
      this.positionTimer.scheduleAtFixedRate(new TimerTask() {

        @Override
        public void run() {

          if (!SlideViewVideo.this.playing) {
            SlideViewVideo.this.cancelPositionTimer();
            return;
          }

          // A position of -1 or a failing call counts as an error.
          boolean error = true;
          int position = -1;

          try {
            position = SlideViewVideo.this.videoView.get_position();
            if (-1 != position) {
              error = false;
            }
          }
          catch (Exception e) {
            error = true;
          }

          if (error) {
            SlideViewVideo.this.cancelPositionTimer();
          }
          else if (position >= SlideViewVideo.this.endPosition) {
            SlideViewVideo.this.cancelPositionTimer();
            SlideViewVideo.this.handler.post(new Runnable() {
              @Override
              public void run() {
                SlideViewVideo.this.completed = true;
                SlideViewVideo.this.videoView.pause();
                SlideViewVideo.this.notifyFinishedIfDone();
              }
            });
          }
        }
      }, 500, 500);
    }
  }

  private void cancelPositionTimer() {
    if (this.positionTimer != null) {
      this.positionTimer.cancel();
      this.positionTimer = null;
    }
  }

  /**
   * Layout timing is used only when no transcoding parameters set the positions.
   */
  @Override
  public void onLayoutReady(int startMs, int endMs) {
    super.onLayoutReady(startMs, endMs);
    if (!this.hasParameters) {
      this.startPosition = startMs;
      this.endPosition = endMs;
    }
    this.tryStart();
  }

  @Override
  protected void onMediaReady() {
    super.onMediaReady();
    this.tryStart();
  }

  @Override
  public void set_volume(float volume) {
    AnalyticsHelper.logInfo("VIDEOVOLUME", "value:" + volume);
    super.set_volume(volume);
    if (this.videoView != null) {
      this.videoView.set_volume(this.volume);
    }
  }

  /**
   * The source is chosen in this order: the parameters' codec when it names a readable file, then
   * the resolved local path if it is readable, then the cached mp4 for the getLocalVideoPath value
   * if that is readable, and lastly that value itself.
   */
  @Override
  public SlideView setSlide(Slide slide, boolean owned, ImageResult imageResult) {
    super.setSlide(slide, owned, imageResult);
    this.hasParameters = false;
    this.prepared = false;
    this.completed = false;
    this.hasError = false;
    this.muted = false;

    VideoTranscodingParameters params = null;

    try {
      // A parse failure leaves params null, so the slide plays from its normal path without
      // parameter positions or muting.
      params = slide.video.getVideoParameters();
    }
    catch (DeserializeException e) {
    }

    String path = SlideUtils.resolveLocalPath(this.getContext(), slide.video);
    if (params != null && SlideUtils.isReadableFile(params.codec)) {
      // In edit mode the parameter file is still played, but positions and muting are not taken,
      // so onLayoutReady supplies the positions instead.
      if (!this.editMode) {
        // width is taken as the start position and height as the end position.
        this.startPosition = params.width;
        this.muted = params.stripAudio;
        this.endPosition = params.height;
        this.hasParameters = true;
      }
      path = params.codec;
    }
    else if (!SlideUtils.isReadableFile(path)) {
      String remote_path = SlideUtils.getLocalVideoPath(slide.video);
      path =
          CacheStore.getInstance(this.getContext()).getPath(remote_path, "mp4");
      if (!SlideUtils.isReadableFile(path)) {
        path = remote_path;
      }
    }
    if (path != null) {
      AnalyticsHelper.logInfo("SlideViewVideo", this.slideName + ": preparing: " + slide.text);
      this.videoView.setVideoURI(Uri.parse(path));
    }

    return this;
  }

  /**
   * Stops playback only if tryStart started it, and shows the still picture again.
   */
  @Override
  public void reset() {
    super.reset();

    if (this.playing) {
      this.playing = false;
      this.videoView.stopPlayback();
      ImageView picture = this.getPicture();
      if (picture != null) {
        picture.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  protected void onAudioComplete() {
    super.onAudioComplete();
    AnalyticsHelper.logInfo("SlideViewVideo", this.slideName + ": Audio complete.");
    this.notifyFinishedIfDone();
  }

  /**
   * Needs both audioDone and completed, so whichever side finishes second sends onTimeout, and
   * finished limits it to one call until the next tryStart. For example, if the video ends first
   * nothing happens; when the narration ends, onAudioComplete calls here and the timeout fires.
   */
  private void notifyFinishedIfDone() {
    if (this.listener != null && this.audioDone && this.completed && !this.finished) {
      this.finished = true;
      this.listener.onTimeout();
    }
  }

  /**
   * Also forwards touches on the video through a wrapper that returns false, leaving the event
   * unconsumed.
   */
  @Override
  public void setOnTouchListenerX(final TouchImageView.OnTouchListenerX listener) {
    super.setOnTouchListenerX(listener);
    if (this.videoView != null) {
      if (listener == null) {
        this.videoView.setOnTouchListener(null);
      }
      else {
        this.videoView.setOnTouchListener(new OnTouchListener() {

          @Override
          public boolean onTouch(View v, MotionEvent event) {
            if (listener != null) {
              listener.onTouch(v, event);
            }
            return false;
          }
        });
      }
    }
  }

  /**
   * Set when onTimeout has been sent and cleared by tryStart.
   */
  protected boolean finished = false;
}
