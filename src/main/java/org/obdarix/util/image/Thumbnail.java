package org.obdarix.util.image;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zaldaro.R;

import org.obdarix.util.catcher.CrashCatcherActivity;

import unnamed.AnalyticsHelper;
import unnamed.ImageCache;
import unnamed.ImageResult;
import unnamed.LifecycleClient;

/**
 * Image view that shows a rectangular thumbnail and loads it off the UI thread when it is not in
 * the memory cache.
 */
public class Thumbnail
        extends ImageView
        implements LifecycleClient {

    private Thread loadThread;

    public Thumbnail(Context context) {
        super(context);
    }

    public Thumbnail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Thumbnail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts loading the specified image.
     *
     * @param path The path of the image to display
     * @param width The required width of the thumbnail in pixels
     * @param height The required height of the thumbnail in pixels
     * @param size The requested thumbnail size
     */
    public void loadThumbnail(final String path, final int width, final int height, final ThumbSize size) {
        // Interrupts any earlier load first, so a reused view does not keep two loads running for
        // it.
        cancelLoading();
        setTag(R.id.tag_thumbnail_path, path);

        // Get context & instance of cache
        final Context context = this.getContext();
        final ImageCache cache = ImageCache.getInstance(context);

        // Get an existing drawable
        ImageCache.RecyclingDrawable d = cache.get(path);

        if (d != null) {
            // We already have the image in cache - display immediately
            ImageCache.setImageDrawableCounted(this, d);
        } else {
            // Image not available yet, load it in a thread
            final Handler handler = new Handler();
            loadThread = new Thread() {
                @Override
                public void run() {
                    CrashCatcherActivity.install(context);
                    final long startTime = System.currentTimeMillis();

                    // Load the image
                    final ImageResult result = new ImageResult();
                    // There is no path check here; the path goes straight to the cache loader,
                    // null included.
                    if (cache.loadImage(context, path, width, height, result)) {
                        final ImageCache.RecyclingDrawable d = new ImageCache.RecyclingDrawable(result.bitmap);

                        // Caches the drawable before posting it, so later calls for this path find
                        // it in memory.
                        cache.put(path, d);

                        // Assign image to the view
                        handler.post(new Runnable() {
                            public void run() {
                                Object current = Thumbnail.this.getTag(R.id.tag_thumbnail_path);
                                if (path == null ? current == null : path.equals(current)) {
                                    ImageCache.setImageDrawableCounted(Thumbnail.this, d);
                                }
                            }
                        });
                    }

                    // Logs the elapsed milliseconds whether or not the load succeeded.
                    AnalyticsHelper.logDebug(
                            "ThumbnailThread", "Image loaded: " + (System.currentTimeMillis() - startTime));
                }
            };
            loadThread.start();
        }
    }

    private void cancelLoading() {
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }
    }

    @Override
    public void onAttach() {
        // nop
    }

    @Override
    public void onDetach() {
        // Clears the drawable through the counted setter when the view is detached.
        cancelLoading();
        ImageCache.setImageDrawableCounted(this, null);
    }
}
