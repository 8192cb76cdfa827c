package org.obdarix.util.image;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zaldaro.R;

import org.obdarix.util.catcher.CrashCatcherActivity;

import unnamed.CircleBitmap;
import unnamed.ImageCache;
import unnamed.ImageResult;
import unnamed.LifecycleClient;

/**
 * Image view that shows a thumbnail cut to a circle and loads it off the UI thread when it is not
 * in the memory cache.
 */
public class RoundThumbnail
        extends ImageView
        implements LifecycleClient {

    private Thread loadThread;

    public RoundThumbnail(Context context) {
        super(context);
    }

    public RoundThumbnail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundThumbnail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Removes the path from both the memory cache and the disk cache, so the next load decodes the
     * image again.
     */
    public static void evictThumbnail(Context context, String path) {
        ImageCache.getInstance(context).remove(path);
        ImageCache.getInstance(context).remove(roundKey(path));
        ImageCache.removeFromDiskCache(context, path);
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
        // Records the requested path on the view under a tag, so the view's current path can be
        // read back later.
        setTag(R.id.tag_thumbnail_path, path);

        // Get context & instance of cache
        final Context context = this.getContext();
        final ImageCache cache = ImageCache.getInstance(context);

        // Get an existing drawable
        ImageCache.RecyclingDrawable d = cache.get(roundKey(path));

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

                    // Load the image
                    final ImageResult result = new ImageResult();
                    // A null path, or the strings "null" and "/null", skips loading and leaves the
                    // current image in place.
                    if (path != null && !"/null".equals(path) && !"null".equals(path)
                            && cache.loadImage(context, path, width, height, result)) {
                        final CircleBitmap.RecyclingCircleDrawable d =
                                new CircleBitmap.RecyclingCircleDrawable(result.bitmap);

                        // The circular drawable is cached under a key derived from the path, so the
                        // next call for this path shows it straight away.
                        cache.put(roundKey(path), d);

                        // Assign image to the view
                        handler.post(new Runnable() {
                            public void run() {
                                if (path.equals(RoundThumbnail.this.getTag(R.id.tag_thumbnail_path))) {
                                    ImageCache.setImageDrawableCounted(RoundThumbnail.this, d);
                                }
                            }
                        });
                    }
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

    private static String roundKey(String path) {
        return "round:" + path;
    }

    @Override
    public void onAttach() {
        // nop
    }

    @Override
    public void onDetach() {
        cancelLoading();
        // Clears the drawable through the counted setter when the view is detached.
        ImageCache.setImageDrawableCounted(this, null);
    }
}
