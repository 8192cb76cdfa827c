/*
 * Keeps decoded image drawables in a reference-counted in-memory LRU cache, and loads images
 * through a JPEG disk cache backed by CacheStore, downloading on a miss. Each RecyclingDrawable
 * starts with one reference for its creator. get and put add one; eviction, replacement, removal
 * and setImageDrawableCounted drop one; the bitmap is recycled when the count reaches zero.
 * loadImage tries the disk cache first; otherwise it downloads into a temporary file, decodes that
 * file and then moves it into the disk cache.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.Pair;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ImageCache {
    /**
     * Bitmap drawable whose bitmap is recycled once every holder has released it; each acquire
     * must be matched by exactly one release.
     */
    public static class RecyclingDrawable extends BitmapDrawable {

        String allocations = "";
        /**
         * Starts at 1, which counts the reference held by whoever constructed the drawable.
         */
        int refCount = 1;

        @SuppressWarnings("unused")
        private void dumpState() {
            AnalyticsHelper.logInfo("DUMP", "Counter: " + refCount);
            AnalyticsHelper.logInfo("DUMP", "Allocations: " + allocations);
        }

        public void acquire() {
            refCount++;
        }

        // Prepends the caller's stack trace to the allocation log for debugging.
        @SuppressWarnings("unused")
        private void recordBinding(boolean bind) {
            try {
                String text = bind ? "++++++++++ bind" : "----------- unbind";
                throw new Exception(text);
            } catch (Exception ex) {
                StringWriter writer = new StringWriter();
                ex.printStackTrace(new PrintWriter(writer));
                allocations = writer.toString().substring(0, 300) + allocations;
            }
        }

        /**
         * When the count reaches zero the bitmap is recycled, so no holder may draw the drawable
         * afterwards. Extra release calls only push the count further below zero.
         */
        public void release() {
            refCount--;
            if (refCount <= 0) {
                AnalyticsHelper.logInfo("IMAGE CACHED", "recycle...");
                Bitmap b = currentBitmap();
                if (b != null) {
                    b.recycle();
                }
            }
        }

        public Bitmap currentBitmap() {
            return getBitmap();
        }

        public RecyclingDrawable(Bitmap bitmap) {
            super(bitmap);
        }

    }

    LruCache<String, RecyclingDrawable> memoryCache = null;
    static ImageCache instance;

    /**
     * Lazily creates one shared instance. The cache size comes from the context passed on the
     * first call; later contexts are ignored.
     */
    public static ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache(context);
        }
        return instance;
    }

    public void evictAll() {
        memoryCache.evictAll();
    }

    /**
     * A hit is returned with an extra reference that the caller now owns and must release, for
     * example by handing the drawable to setImageDrawableCounted.
     */
    public RecyclingDrawable get(String url) {
        RecyclingDrawable d = memoryCache.get(url);
        if (d != null) {
            d.acquire();
        }
        return d;
    }

    public static String getDiskCachePath(Context context, String url) {
        CacheStore store = CacheStore.getInstance(context);
        return store == null ? null : store.getPath(url, "jpg");
    }

    /**
     * Returns false when there is no store or no cached path for the url; otherwise it returns
     * whatever the decoder reports for the cached file.
     */
    public static boolean loadFromDiskCache(Context context, String url, int maxWidth, int maxHeight, ImageResult result) {
        CacheStore store = CacheStore.getInstance(context);
        if (store == null) {
            return false;
        } else {
            String cacheFile = store.getPath(url, "jpg");
            if (cacheFile != null) {
                return ImageDecoder.decode(context, Uri.parse(cacheFile), maxWidth, maxHeight, RestClient.getUrlFactory(context), result);
            } else {
                return false;
            }
        }
    }

    public static void removeFromDiskCache(Context context, String url) {
        CacheStore store = CacheStore.getInstance(context);
        if (store != null) {
            store.remove(url, "jpg");
        }
    }

    public boolean loadImage(Context context, String url, int maxWidth, int maxHeight, ImageResult result) {
        return loadFromDiskCache(context, url, maxWidth, maxHeight, result) ? true : loadAfterDownload(context, url, maxWidth, maxHeight, result);
    }

    /**
     * Drawables without a bitmap are ignored. The cache takes its own reference, which is dropped
     * again when the entry is evicted, replaced or removed.
     */
    public void put(String url, RecyclingDrawable drawable) {
        if (drawable != null && drawable.currentBitmap() != null) {
            drawable.acquire();
            memoryCache.put(url, drawable);
        }
    }

    /**
     * LruCache.remove triggers entryRemoved, which releases the cache's reference to the drawable.
     */
    public void remove(String uri) {
        RecyclingDrawable d = memoryCache.get(uri);
        if (d != null) {
            memoryCache.remove(uri);
        }
    }

    /**
     * Writes the bitmap as quality-95 JPEG under the url's cache entry. Any exception is logged,
     * and the url's entry is removed from the store.
     */
    public static void writeToDiskCache(Context context, String url, Bitmap bmp) {
        OutputStream out = null;
        BufferedOutputStream buffer = null;
        CacheStore store = CacheStore.getInstance(context);
        try {
            if (store == null) {
                return;
            } else {
                out = store.openForWrite(url, "jpg");
                buffer = new BufferedOutputStream(out);
                bmp.compress(Bitmap.CompressFormat.JPEG, 95, buffer);
            }
        } catch (Exception ex) {
            AnalyticsHelper.logError("IMAGES", "disk cache error2", ex);
            store.remove(url, "jpg");
        } finally {
            CommonUtils.closeQuietly(buffer, out);
        }
    }

    /**
     * Renames the downloaded temporary file to the path the store gives for the url.
     */
    public static void moveToDiskCache(Context context, String url, String tempFileName) {
        CacheStore store = CacheStore.getInstance(context);
        if (store == null) {
            return;
        }
        String permFileName = store.getFilePath(url, "jpg");
        File tempFile = new File(tempFileName);
        tempFile.renameTo(new File(permFileName));
    }

    /**
     * The finally block moves the temporary file into the disk cache whenever a download produced
     * one, even if decoding it returned false or threw.
     */
    public static boolean loadAfterDownload(Context context, String url, int maxWidth, int maxHeight, ImageResult result) {
        String tmpFileName = null;
        try {
            tmpFileName = downloadToFile(context, Uri.parse(url));
            if (tmpFileName == null) {
                return false;
            }
            return ImageDecoder.decode(context, Uri.fromFile(new File(tmpFileName)), maxWidth, maxHeight, RestClient.getUrlFactory(context), result);
        } finally {
            if (tmpFileName != null) {
                moveToDiskCache(context, url, tmpFileName);
            }
        }
    }

    /**
     * Copies the stream opened by ImageDecoder into a temporary file, named with the extension the
     * opener reported or jpg when it reported none. Returns that path, or null when no stream
     * opened or any exception occurs.
     */
    public static String downloadToFile(Context ctx, Uri uri) {
        InputStream input = null;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        String tmpFileName = StoragePaths.createTempFileName(ctx, "");
        try {
            long timeStart = System.currentTimeMillis();
            Pair<InputStream, String> pair = ImageDecoder.openStream(ctx, uri, RestClient.getUrlFactory(ctx));
            input = pair.first;
            if (input == null) {
                return null;
            }
            String ext = pair.second;
            if (ext == null || ext.length() <= 0) {
                ext = "jpg";
            }
            tmpFileName = tmpFileName + "." + ext;
            fileOutputStream = new FileOutputStream(tmpFileName);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 65536);
            bufferedInputStream = new BufferedInputStream(input, 65536);
            byte[] b = new byte[65536];
            int c = 0, l = 0;
            while ((c = bufferedInputStream.read(b)) > 0) {
                l += c;
                bufferedOutputStream.write(b, 0, c);
            }
            long tm = System.currentTimeMillis() - timeStart;
            // Bytes times 8 per millisecond equals kilobits per second: 500000 bytes in 400 ms
            // logs 10000 kbit/s. A zero elapsed time logs 0 instead of dividing by zero.
            AnalyticsHelper.logInfo("IMAGE_LOAD", "Timing: " + tm + " ms, size: " + l + ", speed: " + (tm > 0 ? (l * 8) / tm : 0) + " kbit/s, url: " + uri);
            return tmpFileName;
        } catch (Exception ex) {
            AnalyticsHelper.logError("load error", ex.getMessage(), ex);
            return null;
        } finally {
            // The buffered wrappers are closed before the streams under them, so buffered output
            // is flushed into the file before the file stream closes.
            CommonUtils.closeQuietly(bufferedInputStream);
            CommonUtils.closeQuietly(bufferedOutputStream);
            CommonUtils.closeQuietly(fileOutputStream);
            CommonUtils.closeQuietly(input);
        }
    }

    ImageCache(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        // One eighth of the app's memory class, in bytes: a 64 MB class gives 64*1024*1024/8 =
        // 8388608 bytes.
        int cacheSize = (1024 * 1024 * am.getMemoryClass()) / 8;
        AnalyticsHelper.logDebug("MEMCACHE", "size: " + cacheSize + ", 2457600");
        cacheSize = Math.min(cacheSize, cacheSize);

        memoryCache = new LruCache<String, RecyclingDrawable>(cacheSize) {

            // Measures an entry as its bitmap's row bytes times its height. For example, a 100x50
            // ARGB_8888 bitmap with 400-byte rows counts as 20000. A null drawable or bitmap
            // counts as 0.
            protected int sizeOfEntry(String key, RecyclingDrawable value) {
                int bitmapSize = 0;
                Bitmap bitmap = value != null ? value.getBitmap() : null;
                if (bitmap != null) {
                    int bytesPerLine = bitmap.getRowBytes();
                    bitmapSize = bytesPerLine * bitmap.getHeight();
                }
                return Math.abs(bitmapSize);
            }

            // Called on eviction, replacement and explicit removal alike; it drops the reference
            // the cache took in put.
            protected void releaseEntry(boolean toRemove, String key, RecyclingDrawable oldValue, RecyclingDrawable newValue) {
                super.entryRemoved(toRemove, key, oldValue, newValue);
                if (oldValue != null) {
                    oldValue.release();
                }
            }

            @Override
            protected int sizeOf(String key, RecyclingDrawable value) {
                return sizeOfEntry(key, value);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, RecyclingDrawable oldValue, RecyclingDrawable newValue) {
                releaseEntry(evicted, key, oldValue, newValue);
            }

        };

    }

    /**
     * Shows the new drawable and releases one reference to the view's previous RecyclingDrawable.
     * The release happens even when old and new are the same object. The caller must therefore
     * pass a drawable it already holds a reference for, such as one returned by get.
     */
    public static void setImageDrawableCounted(ImageView imageView, Drawable newDrawable) {
        Drawable oldDrawable = imageView.getDrawable();
        if (oldDrawable != newDrawable) {
            imageView.setImageDrawable(newDrawable);
        }
        if (oldDrawable != null && (oldDrawable instanceof RecyclingDrawable)) {
            ((RecyclingDrawable) oldDrawable).release();
        }
    }

    /**
     * Shrinks one side of the max box so the result keeps the source's aspect ratio, comparing
     * ratios by cross-multiplying instead of dividing. Example: a 400x200 source in a 100x100 box
     * gives 40000 > 20000, so height becomes 200*100/400 = 50 and the result is 100x50. Equal
     * ratios return the box unchanged.
     */
    public static Dimensions fitSize(int sourceWidth, int sourceHeight, int maxWidth, int maxHeight) {
        if (sourceWidth * maxHeight > sourceHeight * maxWidth) {
            maxHeight = sourceHeight * maxWidth / sourceWidth;
        } else if (sourceWidth * maxHeight < sourceHeight * maxWidth) {
            maxWidth = sourceWidth * maxHeight / sourceHeight;
        }
        return new Dimensions(maxWidth, maxHeight);
    }

    public static Dimensions getScreenSize(Context ctx) {
        Point screenSize = ScreenInfo.getDisplaySize(ctx);
        return new Dimensions(screenSize.x, screenSize.y);
    }

    /**
     * Returns null unless the view currently shows a RecyclingDrawable that still has a bitmap.
     */
    public static Dimensions getDrawableSize(ImageView imageView) {
        Drawable oldDrawable = imageView.getDrawable();
        if (oldDrawable != null && (oldDrawable instanceof RecyclingDrawable)) {
            Bitmap bitmap = ((RecyclingDrawable) oldDrawable).getBitmap();
            return bitmap == null ? null : new Dimensions(bitmap.getWidth(), bitmap.getHeight());
        }
        return null;
    }

}
