/*
 * Applies the image-thumbnail scheme to videos: a path-to-id map filled from every MediaStore
 * video row, with no MIME filter, then used to fetch micro thumbnails. Lookups and reloads lock
 * the same map, so they never interleave.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class VideoThumbnails {

    static final Map<String, Long> thumbnailIds = new HashMap<String, Long>();

    public static Bitmap getThumbnail(Context context, String filePath) {
        try {
            synchronized (thumbnailIds) {
                // Returns null for paths not seen by the last successful load, and for any
                // exception while fetching.
                Long imageId = thumbnailIds.get(filePath);
                if (imageId != null) {
                    ContentResolver resolver = context.getContentResolver();
                    return MediaStore.Video.Thumbnails.getThumbnail(resolver, imageId, MediaStore.Video.Thumbnails.MICRO_KIND, null);  
                }
            }
        } catch (Exception ex) {
            Log.e("THUMBNAILS", "Video thumbnails exception.", ex);
        }
        return null;
    }

    public static void loadThumbnailIds(Context context) {
        synchronized (thumbnailIds) {
            String projection[] = {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA};
            Uri u = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().build();
            try (final Cursor videoCursor = context.getContentResolver().query(u, projection, null, null, null)) {
                if (videoCursor != null && videoCursor.moveToFirst()) {
                    // Cleared only when rows come back, so a null or empty query leaves the old
                    // map in place. Duplicate paths keep the last id.
                    thumbnailIds.clear();
                    do {
                        long imageId = videoCursor.getLong(0);
                        String filePath = videoCursor.getString(1);
                        thumbnailIds.put(filePath, imageId);
                    } while (videoCursor.moveToNext());
                }
            }
        }
    }

}
