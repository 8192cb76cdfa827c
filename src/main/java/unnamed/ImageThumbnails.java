/*
 * Caches a map from file path to MediaStore image id for JPEG images and uses it to fetch micro
 * thumbnails. loadThumbnailIds must run before getThumbnail can find anything. Both lock the
 * shared map, so a reload waits for a running lookup and its thumbnail fetch.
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

public class ImageThumbnails {

    static final Map<String, Long> thumbnailIds = new HashMap<String, Long>();

    public static Bitmap getThumbnail(Context context, String filePath) {
        try {
            synchronized (thumbnailIds) {
                // Unknown paths, and any exception during the fetch, give null.
                Long imageId = thumbnailIds.get(filePath);
                if (imageId != null) {
                    ContentResolver resolver = context.getContentResolver();
                    return MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                }
            }
        } catch (Exception ex) {
            Log.e("THUMBNAILS", "Thumbnails exception.", ex);
        }
        return null;
    }

    public static void loadThumbnailIds(Context context) {
        synchronized (thumbnailIds) {
            String projection[] = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
            Uri u = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().build();

            try (final Cursor cursor = context.getContentResolver().query(u, new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA}, "mime_type='image/jpeg'", null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // The map is cleared only when the query returns rows, so a null or empty
                    // result keeps the previous ids. A path seen twice keeps the last row's id.
                    thumbnailIds.clear();
                    do {
                        long imageId = cursor.getLong(0);
                        String filePath = cursor.getString(1);
                        thumbnailIds.put(filePath, imageId);
                    } while (cursor.moveToNext());
                }
            }
        }
    }
}
