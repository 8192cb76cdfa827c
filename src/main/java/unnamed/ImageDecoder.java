package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.squareup.okhttp.OkUrlFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens images from files, content providers and the web (through HttpFetcher) and decodes them
 * no larger than needed for a requested size.
 */
public class ImageDecoder {

    /**
     * The stream and the file extension of what it holds; (null, null) when it cannot be opened.
     */
    public static Pair<InputStream, String> openStream(Context context, Uri uri, OkUrlFactory factory) {
        final String scheme = uri.getScheme();
        try {
            if ("http".equals(scheme) || "https".equals(scheme)) {
                final HttpFetcher.Response response = HttpFetcher.open(uri, 0, factory);
                return response == null ? new Pair<InputStream, String>(null, null)
                        : new Pair<InputStream, String>(response.stream, response.contentType);
            }
            final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (scheme == null || "file".equals(scheme)) {
                return new Pair<InputStream, String>(new FileInputStream(uri.getPath()), extension);
            }
            return new Pair<InputStream, String>(context.getContentResolver().openInputStream(uri), extension);
        } catch (IOException e) {
            AnalyticsHelper.logError("ImageDecoder", e.getMessage(), e);
            return new Pair<InputStream, String>(null, null);
        }
    }

    /**
     * Decodes into result.bitmap, subsampled by a power of two while both sides stay at least
     * maxWidth x maxHeight. False when nothing could be decoded.
     */
    public static boolean decode(Context context, Uri uri, int maxWidth, int maxHeight, OkUrlFactory factory, ImageResult result) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream input = openStream(context, uri, factory).first;
        if (input == null) {
            return false;
        }
        BitmapFactory.decodeStream(input, null, options);
        CommonUtils.closeQuietly(input);

        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        input = openStream(context, uri, factory).first;
        if (input == null) {
            return false;
        }
        result.bitmap = BitmapFactory.decodeStream(input, null, options);
        CommonUtils.closeQuietly(input);
        return result.bitmap != null;
    }
}
