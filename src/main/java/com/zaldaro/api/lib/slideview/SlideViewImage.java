/*
 * Image slide that runs a slow zoom and pan over the picture and decides when to move on.
 * scheduleAdvance is the single decision point, called when the picture arrives, when audio
 * settles and when the layout marks the slide shown. It starts the animation once the slide is
 * shown with its picture. Once picture and audio have both settled, it either starts the
 * narration, whose end reports onTimeout, or, without usable audio, schedules onTimeout after 3.5
 * seconds. Each frame reads progressLocked and animationProgress, so cancelAnimation can hold the
 * zoom at its current point.
 */
package com.zaldaro.api.lib.slideview;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import com.zaldaro.R;
import com.zaldaro.api.lib.domain.Slide;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AnalyticsHelper;
import unnamed.ImageResult;

public class SlideViewImage extends SlideView {

  /**
   * While true, the animation redraws the stored animationProgress instead of advancing; it starts
   * locked and unlocks when a zoom starts.
   */
  protected boolean progressLocked;

  protected float animationProgress;

  private static final float PAN_SCALE = 2.5f;

  private static final float ZOOM_SCALE = 2.5f;

  private static final int IMAGE_DURATION_MS = 15000;

  /**
   * Picture and view aspect ratios within 10% of each other count as matching, which switches the
   * zoom to cover the view and pan on both axes.
   */
  private static final double ASPECT_TOLERANCE = 0.1;

  private static final Random random = new Random();

  /**
   * Pending timeout for slides without usable audio; its task runs on the Timer's own thread, not
   * the handler's.
   */
  volatile Timer slideTimer = null;

  private boolean imageLoaded = false;

  /**
   * Set when a zoom starts and cleared only by setSlide and cancelAnimation, so a slide zooms once
   * unless it is cancelled.
   */
  private boolean animating = false;

  private Animation animation = null;

  public SlideViewImage(Context context) {
    this(context, null, 0);
  }

  public SlideViewImage(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SlideViewImage(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.animationProgress = 0.0f;
    this.progressLocked = true;
  }

  @Override
  protected int get_layout_id() {
    return R.layout.slide_image;
  }

  @Override
  public void reset() {
    super.reset();
    if (this.audioPlayer != null && this.audioPrepared) {
    }
    if (this.slideTimer != null) {
      this.slideTimer.cancel();
      this.slideTimer = null;
    }
  }

  @Override
  protected void notifyImageLoaded(String imagePath)
  {
    super.notifyImageLoaded(imagePath);

    this.imageLoaded = true;
    scheduleAdvance();
  }

  /**
   * Flags are cleared before the base call, so nothing left from the previous slide lets a zoom or
   * an advance start early.
   */
  @Override
  public SlideView setSlide(Slide slide, boolean owned, ImageResult imageResult) {
    this.imageLoaded = false;
    this.animating = false;
    return super.setSlide(slide, owned, imageResult);
  }

  @Override
  protected void onMediaReady() {
    super.onMediaReady();
    scheduleAdvance();
  }

  /**
   * Called from three events in any order, with every condition checked afresh. onReady is sent on
   * every call, so a listener may receive it several times per slide.
   */
  void scheduleAdvance() {
    if (this.isReady() && this.imageLoaded) {
      int duration_ms = IMAGE_DURATION_MS;
      this.startZoomAnimation(duration_ms);
    }
    // Proceeds only when the slide is shown, the picture has loaded or failed, and audio is
    // absent, prepared or failed.
    if (this.isReady() && (this.imageLoaded || this.imageError)
        && (this.audioPlayer == null || this.audioPrepared || this.audioError)) {
      // With no playable audio, advance on a fixed 3500 ms timer, replacing any earlier one.
      if (this.audioPlayer == null || this.audioError) {
        if (this.slideTimer != null) {
          this.slideTimer.cancel();
        }
        this.slideTimer = new Timer();
        this.slideTimer.schedule(new TimerTask() {

          @Override
          public void run() {
            if (SlideViewImage.this.listener != null) {
              SlideViewImage.this.listener.onTimeout();
            }
          }
        }, 3500);
      }
      else if (this.audioPrepared && this.drawableLoaded) {
        // Narration also waits for the picture; its completion calls onAudioComplete, which
        // reports onTimeout.
        this.startAudio();
      }
    }

    if (this.listener != null) {
      this.listener.onReady();
    }
  }

  private void startZoomAnimation(int durationMillis) {
    // Does nothing in edit mode, while already animating, or before a drawable is shown.
    if (!this.animating && !this.editMode && this.picture != null) {

      final Drawable drawable = this.picture.getDrawable();
      if (drawable != null) {
        this.progressLocked = false;
        this.animationProgress = 0.0f;
        this.animating = true;

        final float viewW = picture.getWidth();
        final float viewH = picture.getHeight();

        float drawableW = drawable.getIntrinsicWidth();
        float drawableH = drawable.getIntrinsicHeight();

        // Ratios are width over height; fillW and fillH are the picture fitted inside the view.
        // For a 1080x1920 view and a 4000x3000 picture, 0.5625 is below 1.333, so fillW is 1080
        // and fillH is 810.
        final float viewFactorW = viewW / viewH;
        final float drawableFactorW = drawableW / drawableH;

        float fillW;
        if (viewFactorW >= drawableFactorW) {
          fillW = viewH * drawableFactorW;
        }
        else {
          fillW = viewW;
        }

        float fillH;
        if (viewFactorW >= drawableFactorW) {
          fillH = viewH;
        }
        else {
          fillH = viewW / drawableFactorW;
        }

        // In that example the test gives |1 - 2.37|, so there is no zoom and startScale is min(1,
        // 2.37) = 1. Near-matching ratios take the larger quotient instead, covering the view.
        boolean zoom = Math.abs(1.0f - drawableFactorW / viewFactorW) < ASPECT_TOLERANCE;

        float startScale;
        if (zoom) {
          startScale = Math.max(viewW / fillW, viewH / fillH);
        }
        else {
          startScale = Math.min(viewW / fillW, viewH / fillH);
        }

        final float endScale = 1.0f;

        // Each axis draws its own random speed; with speed 0.3 on a 1080-wide view, moveW is 1080
        // × 2.5 × 0.3 = 810 pixels.
        final float moveW = viewW * PAN_SCALE * this.get_move_speed();
        final float moveH = viewH * PAN_SCALE * this.get_move_speed();

        final float fixedW = 0;
        final float fixedH = 0;

        PointF move;
        // A covering picture pans on both axes, a picture relatively wider than the view pans
        // sideways only, and a taller one pans vertically only.
        if (zoom) {
          move = new PointF(moveW, moveH);
        }
        else if (viewFactorW < drawableFactorW) {
          move = new PointF(moveW, fixedH);
        }
        else {
          move = new PointF(fixedW, moveH);
        }

        final float capturedScale = startScale;
        final PointF capturedPan = move;

        this.animation = new Animation() {

          @Override
          protected void applyTransformation(float interpolatedTime, Transformation t) {
            // When locked, the frame is drawn at the stored progress; otherwise progress is
            // recorded so a later lock can hold it.
            if (SlideViewImage.this.progressLocked) {
              interpolatedTime = SlideViewImage.this.animationProgress;
            }
            else {
              SlideViewImage.this.animationProgress = interpolatedTime;
            }
            // The scale grows linearly from startScale at t = 0 to 3.5 × startScale at t = 1
            // around the view centre, while the pan grows from 0 to the full offset.
            float scaleFactor = capturedScale * (PAN_SCALE * interpolatedTime + endScale);
            float panWidth = capturedPan.x * interpolatedTime;
            float panHeight = capturedPan.y * interpolatedTime;
            t.getMatrix().setScale(scaleFactor, scaleFactor, viewW / 2.0f, viewH / 2.0f);
            t.getMatrix().postTranslate(panWidth, panHeight);
          }
        };

        this.animation.setAnimationListener(new Animation.AnimationListener() {

          @Override
          public void onAnimationStart(Animation animation) {
            AnalyticsHelper.logInfo("ANIMATION", "+++ START");
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            AnalyticsHelper.logInfo("ANIMATION", "000 END");
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
            AnalyticsHelper.logInfo("ANIMATION", "@@@ REPEAT");
          }
        });

        this.animation.setInterpolator(new DecelerateInterpolator(0.1f));
        this.animation.setDuration(durationMillis);
        // Keeps the last frame in place after the animation ends.
        this.animation.setFillAfter(true);
        this.picture.startAnimation(this.animation);
      }
    }
  }

  /**
   * Returns a value in [-0.5, 0.5) whose magnitude is raised to at least 0.2, so 0.1 becomes 0.2
   * and -0.05 becomes -0.2; an exact 0 stays 0 because signum(0) is 0.
   */
  public float get_move_speed() {
    float speed = random.nextFloat() - 0.5f;
    if (Math.abs(speed) < 0.2f) {
      speed = Math.signum(speed) * 0.2f;
    }
    return speed;
  }

  /**
   * Bounds v to the range x to y, testing the upper bound first.
   */
  public static float clamp(float v, float x, float y) {
    return (v > y) ? y : (v < x) ? x : v;
  }

  @Override
  protected void onAudioComplete() {
    super.onAudioComplete();
    if (this.listener != null) {
      this.listener.onTimeout();
    }
  }

  @Override
  public void onLayoutReady(int startMs, int endMs) {
    super.onLayoutReady(startMs, endMs);
    this.scheduleAdvance();
  }

  /**
   * Locks progress before cancelling, so any later frame redraws the last recorded point, and
   * clears animating so a later scheduleAdvance may start a fresh zoom.
   */
  @Override
  public void cancelAnimation() {

    if (this.animation != null) {
      this.animating = false;
      this.progressLocked = true;
      this.animation.cancel();
    }
  }
}
