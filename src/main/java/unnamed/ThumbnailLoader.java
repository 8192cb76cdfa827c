/*
 * Routes thumbnail work to the image and video caches only on SDK level 5 or newer. On older
 * levels preload does nothing and both getters return null.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class ThumbnailLoader {

    public static void preload(Context context) {
        if (5 <= Build.VERSION.SDK_INT) {
            ImageThumbnails.loadThumbnailIds(context);
            VideoThumbnails.loadThumbnailIds(context);
        }
    }

    public static Bitmap getImageThumbnail(Context context, String filePath) {
        return 5 > Build.VERSION.SDK_INT ? null : ImageThumbnails.getThumbnail(context, filePath);
    }

    public static Bitmap getVideoThumbnail(Context context, String filePath) {
        return 5 > Build.VERSION.SDK_INT ? null : VideoThumbnails.getThumbnail(context, filePath);
    }

}
