/*
 * Base view for one slide of a slideshow: it inflates a subclass layout with a picture and a
 * subtitle, loads the slide's picture on a background thread and prepares its narration with an
 * asynchronous MediaPlayer. Callers inflate with inflateLayout, then call setSlide, which clears
 * the per-slide flags and starts both loads, and later call onLayoutReady, which marks the slide
 * as shown. The flags shown, drawableLoaded, audioPrepared, audioDone and audioError are written
 * by the loader and player callbacks. Subclasses read them in the onMediaReady and onAudioComplete
 * hooks to decide when to start and when to report the end through SlideListener. set_drawable
 * takes a count on each RecyclingDrawable it shows, and the code that created or held the drawable
 * releases its own count.
 */
package com.zaldaro.api.lib.slideview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldaro.R;
import com.zaldaro.api.lib.domain.Slide;

import org.obdarix.util.catcher.CrashCatcherActivity;
import org.obdarix.util.zoom.TouchImageView;

import unnamed.CacheStore;
import unnamed.AnalyticsHelper;
import unnamed.ImageCache;
import unnamed.ImageCache.RecyclingDrawable;
import unnamed.ImageResult;
import unnamed.SlideUtils;
import unnamed.StoryService;

public abstract class SlideView extends FrameLayout {

  /**
   * Callbacks from a slide to its player; subclasses decide when onReady and onTimeout fire, and
   * onImageLoaded gets the local or disk-cache path of the picture that was shown.
   */
  public interface SlideListener {
    public void onImageLoaded(String imagePath);

    // ready to display
    public void onReady();

    // normal slideshow completion
    public void onTimeout();
  }

  protected ImageView picture;

  private TextView text;

  SlideListener listener;

  /**
   * Set by loadImage and cleared by stopLoading; interrupting it does not remove a result the
   * loader has already posted to the handler.
   */
  private volatile Thread loadThread;

  private Slide slide;

  /**
   * Becomes true only in onLayoutReady; setSlide and reset clear it, and subclasses start nothing
   * while it is false.
   */
  private volatile boolean shown = false;

  protected MediaPlayer audioPlayer;

  /**
   * Created with the view, so runnables posted from the loader thread and the media callbacks run
   * on the thread that built the view.
   */
  Handler handler = new Handler();

  protected volatile boolean audioPrepared = false;

  protected volatile boolean audioDone = false;

  protected volatile boolean audioPlaying = false;

  /**
   * True once a picture has been set, a held thumbnail stands in for it, or the slide has neither
   * image nor video; an image failure leaves it false and sets imageError instead.
   */
  protected volatile boolean drawableLoaded = false;

  protected volatile boolean audioEnabled = true;

  protected volatile boolean subtitleEnabled = true;

  /**
   * Thumbnail held with its own count: reset shows it again, and while it is held no picture load
   * starts and a loaded picture does not replace it.
   */
  private ImageCache.RecyclingDrawable localThumb = null;

  protected float volume = 1.0f;

  protected boolean editMode = false;

  protected TouchImageView.OnTouchListenerX touchListener;

  protected boolean audioError = false;

  protected boolean imageError = false;

  /**
   * Passed unchanged to StoryService.loadImage.
   */
  protected boolean imageOwned = false;

  public SlideView(Context context) {
    this(context, null, 0);
  }

  public SlideView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SlideView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Stops the picture load and drops the thumbnail count when the view leaves its window.
   */
  @Override
  protected void onDetachedFromWindow() {
    this.stopLoading();
    this.releaseLocalThumb();
    super.onDetachedFromWindow();
  }

  public void stopLoading() {
    if (this.loadThread != null) {
      this.loadThread.interrupt();
      this.loadThread = null;
    }
  }

  protected abstract int get_layout_id();

  /**
   * Disabling also marks audio as done and frees the player, so a slide waiting on narration can
   * finish; enabling only affects later setSlide calls.
   */
  public void set_audio_enabled(boolean value) {
    this.audioEnabled = value;
    if (!value) {
      this.audioDone = true;
      releaseAudio();
    }
  }

  public void set_subtitle_enabled(boolean value) {
    this.subtitleEnabled = value;
  }

  /**
   * The picture and subtitle are looked up only when StoryService has an instance, otherwise both
   * stay null. The stored touch listener is applied again because it may have been set before the
   * picture existed.
   */
  public View inflateLayout(Context context) {
    LayoutInflater layoutInflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = layoutInflater.inflate(get_layout_id(), this, true);
    if (StoryService.getInstance(getContext()) != null) {
      View pictureView = view.findViewById(R.id.picture);
      if (pictureView != null) {
        this.picture = (ImageView) pictureView;
        setOnTouchListenerX(this.touchListener);
      }
      this.text = (TextView) view.findViewById(R.id.text);
      if (this.text == null) {
        AnalyticsHelper.logError("SLIDESHOW", "invalid layout, no text.");
      }
      else {
        this.text.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
      }
    }
    return view;
  }

  protected void notifyImageLoaded(String imagePath) {
    if (this.listener != null) {
      this.listener.onImageLoaded(imagePath);
    }
  }

  public SlideView setListener(SlideListener listener) {
    this.listener = listener;
    return this;
  }

  public void set_edit_mode(boolean value) {
    this.editMode = value;
  }

  /**
   * Requires inflateLayout to have run, because the subtitle view is used directly; imageOwned is
   * kept for the picture loader.
   */
  public SlideView setSlide(final Slide slide, boolean imageOwned, final ImageResult imageResult) {

    this.imageOwned = imageOwned;

    resetZoom();

    this.slide = slide;
    if (slide == null || slide.text == null || slide.text.length() <= 0 || !this.subtitleEnabled) {
      this.text.setVisibility(View.GONE);
    }
    else {
      this.text.setText(slide.text);
      this.text.setVisibility(View.VISIBLE);
    }

    // All per-slide state is cleared so flags left by the previous slide cannot start or end this
    // one early; shown comes back only through onLayoutReady.
    this.shown = false;

    this.drawableLoaded = false;
    this.audioPrepared = false;
    this.audioDone = false;
    this.audioPlaying = false;

    // A slide without image or video has nothing to wait for on the picture side.
    if (slide.video == null && slide.image == null) {
      this.drawableLoaded = true;
    }

    if (slide.image != null || slide.video != null) {
      this.loadImage(imageResult);
    }

    if (slide.audio != null && this.audioEnabled) {

      String remote_path = SlideUtils.getAudioPath(getContext(), slide);
      final CacheStore cache_store = CacheStore.getInstance(this.getContext());

      // Prefer the cached mp3 copy; when getPath gives no readable file, stream from the remote
      // path instead.
      String media_uri = cache_store.getPath(remote_path, "mp3");

      if (!SlideUtils.isReadableFile(media_uri)) {
        media_uri = remote_path;
      }

      // A null or empty URI means there is nothing to play, so audio counts as done at once.
      if (media_uri != null && media_uri.length() > 0) {

        this.audioError = false;
        this.audioPlayer = new MediaPlayer();
        this.audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {

          this.audioPlayer.setDataSource(media_uri);
          // This also runs after an error, because the error listener returns false; audioError
          // then suppresses onAudioComplete, so only the error path acts.
          this.audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
              SlideView.this.audioDone = true;
              if (!SlideView.this.audioError) {
                SlideView.this.onAudioComplete();
              }
            }
          });
          // Marks audio as finished and failed, shows a toast through the handler and tells the
          // subclass that media has settled, so the slide can go on without narration.
          this.audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

              SlideView.this.audioDone = true;
              SlideView.this.audioError = true;
              SlideView.this.handler.post(new Runnable() {

                public void run() {
                  Toast.makeText(SlideView.this.getContext(), R.string.audio_load_error,
                      Toast.LENGTH_SHORT).show();
                }

              });
              SlideView.this.onMediaReady();
              return false;
            }
          });
          this.audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
              SlideView.this.audioPrepared = true;
              AnalyticsHelper.logDebug("AUDIO", "Prepared: " + getSlide().text);
              SlideView.this.onMediaReady();
            }
          });

          // The outcome arrives later through onPrepared or onError, and both of them end in
          // onMediaReady.
          this.audioPlayer.prepareAsync();
        }
        catch (Exception e) {
          this.audioPlayer.release();
          this.audioPlayer = null;
        }
      }
      else {
        this.audioDone = true;
      }
    }
    else {
      this.audioDone = true;
    }

    return this;
  }

  /**
   * Starts a background load of the large thumbnail only when no thumbnail is held; a null URL
   * starts nothing and leaves drawableLoaded false.
   */
  private void loadImage(final ImageResult imageResult) {
    this.imageError = false;
    if (this.localThumb == null) {
      final String imageUrl = SlideUtils.getLargeThumbUrl(slide);
      final StoryService storyService = StoryService.getInstance(this.getContext());
      if (imageUrl != null) {
        this.loadThread = new Thread(new Runnable() {
          @Override
          public void run() {
            CrashCatcherActivity.install(SlideView.this.getContext());
            try {
              AnalyticsHelper.logInfo("SLIDEVIEW", "IMAGE OWNED: "+ SlideView.this.imageOwned);
              // This is a blocking load; the drawable goes back through the handler, so the view
              // is only changed on its own thread.
              final Drawable drawable = storyService.loadImage(SlideView.this.getContext(), slide, imageUrl, SlideView.this.imageOwned, imageResult);
              if (drawable != null) {
                SlideView.this.handler.post(new Runnable() {
                  public void run() {
                    SlideView.this.set_prepared_drawable(drawable);
                    Context context = getContext();
                    // Report the local image path when there is one, otherwise the disk-cache path
                    // for the URL.
                    String path = SlideUtils.getLocalImagePath(context, slide);
                    if (path == null) {
                      ImageCache.getInstance(context);
                      path = ImageCache.getDiskCachePath(context, imageUrl);
                    }
                    SlideView.this.notifyImageLoaded(path);
                  }
                });
              }
              else {
                SlideView.this.reportImageError();
              }
            }
            catch (Exception e) {
              AnalyticsHelper.logError("SLIDEVIEW", "image load failed", e);
              SlideView.this.reportImageError();
            }
          }
        });
        this.loadThread.setPriority(Thread.MAX_PRIORITY);
        this.loadThread.start();
      }
    }
    else {
      // The held thumbnail is already on screen, so it counts as the loaded picture.
      this.drawableLoaded = true;
    }
  }

  /**
   * Marks the picture as failed, so the slide no longer waits for it, and tells the user on the
   * view's handler.
   */
  private void reportImageError() {
    this.imageError = true;
    this.handler.post(new Runnable() {
      public void run() {
        Toast.makeText(SlideView.this.getContext(), R.string.image_load_error, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Shows a loaded picture unless a thumbnail is held, then releases the loader's count.
   * set_drawable has already taken the view's own count. drawableLoaded becomes true even when the
   * thumbnail stayed on screen.
   */
  public void set_prepared_drawable(Drawable drawable) {
    if (this.localThumb == null) {
      this.set_drawable(drawable);
    }
    if (drawable instanceof RecyclingDrawable) {
      ((RecyclingDrawable) drawable).release();
    }
    this.drawableLoaded = true;
  }

  protected void onMediaReady() {
  }

  protected void onAudioComplete() {
  }

  public TextView getText() {
    return this.text;
  }

  public ImageView getPicture() {
    return this.picture;
  }

  /**
   * The base only marks the slide as shown; subclasses use startMs and endMs.
   */
  public void onLayoutReady(int startMs, int endMs) {
    this.shown = true;
  }

  /**
   * Stops the picture load, puts the held thumbnail back and frees the audio, leaving the view
   * ready for another setSlide.
   */
  public void reset() {
    this.shown = false;
    this.stopLoading();
    if (this.localThumb != null) {
      this.set_drawable(this.localThumb);
    }
    this.releaseAudio();
  }

  /**
   * stop is called only on a started player, since MediaPlayer rejects stop in some states;
   * release always follows.
   */
  public void releaseAudio() {
    if (this.audioPlayer != null) {
      if (this.audioPlaying) {
        this.audioPlaying = false;
        this.audioPlayer.stop();
      }
      this.audioPlayer.release();
      this.audioPlayer = null;
    }
  }

  public boolean isReady() {
    return this.shown;
  }

  protected void startAudio() {
    if (this.audioPlayer != null) {
      this.audioPlaying = true;
      this.audioPlayer.start();
    }
  }

  protected Slide getSlide() {
    return this.slide;
  }

  /**
   * Stores the listener and wires it to the picture. A TouchImageView takes it directly. A plain
   * ImageView gets a wrapper that forwards each event and returns false, so the event is not
   * consumed.
   */
  public void setOnTouchListenerX(TouchImageView.OnTouchListenerX listener) {
    this.touchListener = listener;
    if (this.picture != null) {
      if (this.picture instanceof TouchImageView) {
        ((TouchImageView) this.picture).setOnTouchListenerX(listener);
      }
      else {
        if (listener == null) {
          this.picture.setOnTouchListener(null);
        }
        else {
          this.picture.setOnTouchListener(new OnTouchListener() {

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
  }

  /**
   * Takes one count on a RecyclingDrawable before showing it, so the caller may release its own
   * count afterwards; does nothing before the picture exists.
   */
  public void set_drawable(Drawable drawable) {
    if (this.picture != null) {
      if (drawable != null && drawable instanceof RecyclingDrawable) {
        ((RecyclingDrawable) drawable).acquire();
      }
      ImageCache.setImageDrawableCounted(this.picture, drawable);
      this.onDrawableChanged();
    }
  }

  /**
   * Acts only when a RecyclingDrawable is shown, turning it into a filtered copy rotated by rotate
   * degrees. For example, a 400x300 bitmap rotated by 90 becomes 300x400.
   */
  public void rotateImage(int degrees, int rotate, int height, int width) {

    this.resetZoom();

    if (this.picture == null) {
      return;
    }

    Drawable drawable = this.picture.getDrawable();

    if (drawable instanceof RecyclingDrawable) {

      RecyclingDrawable recyclingDrawable = (RecyclingDrawable) drawable;
      Bitmap current_bitmap = recyclingDrawable.currentBitmap();

      Matrix matrix = new Matrix();
      matrix.postRotate(rotate);
      Bitmap rotated_bitmap =
          Bitmap.createBitmap(current_bitmap, 0, 0, current_bitmap.getWidth(),
              current_bitmap.getHeight(), matrix, true);

      // set_drawable adds the view's count on the new drawable, so this release drops only the
      // local one; the release after it drops one count on the drawable shown before.
      RecyclingDrawable rotated_drawable = new RecyclingDrawable(rotated_bitmap);
      this.set_drawable(rotated_drawable);
      rotated_drawable.release();

      recyclingDrawable.release();

      this.invalidate();
    }
  }

  public void resetZoom() {

    if (this.picture instanceof TouchImageView) {
      ((TouchImageView)this.picture).resetZoom();
    }
  }

  /**
   * A plain BitmapDrawable is shown but not kept as localThumb, so reset will not restore it; any
   * held thumbnail is released first.
   */
  public void set_local_thumb(BitmapDrawable bitmapDrawable) {
    if (bitmapDrawable != null) {
      this.releaseLocalThumb();
      this.set_drawable(bitmapDrawable);
    }
  }

  /**
   * Keeps its own count on the thumbnail; passing the one already held does nothing, so its count
   * is not doubled.
   */
  public void set_local_thumb(RecyclingDrawable recyclingDrawable) {
    if (recyclingDrawable != null && recyclingDrawable != this.localThumb) {
      this.releaseLocalThumb();
      recyclingDrawable.acquire();
      this.localThumb = recyclingDrawable;
      this.set_drawable(this.localThumb);
    }
  }

  public void releaseLocalThumb() {
    if (this.localThumb != null) {
      ((RecyclingDrawable) this.localThumb).release();
      this.localThumb = null;
    }
  }

  public void set_volume(float volume) {
    this.volume = volume;
  }

  void onDrawableChanged() {
  }

  public void cancelAnimation() {
  }

  public void clearDrawable() {
    this.set_drawable(null);
  }
}
