/*
 * Static helpers for file names, stream closing, Base64, Bundle reads, chunked logging, view
 * backgrounds, manifest meta-data and JSON objects. The methods work on their own, except that
 * getMetaDataString and getMetaDataBoolean share getMetaData, and BundleUtils and FileUtils call
 * closeQuietly from their finally blocks. Most of them report failures by logging and returning a
 * default or null instead of throwing.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.Closeable;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
    /**
     * Characters that isSafeFileName rejects and sanitizeFileName replaces.
     */
    public static final String INVALID_FILENAME_CHARS = "|\\?*<\":>+[]/'";

    /**
     * True when no character of filename is in INVALID_FILENAME_CHARS, so an empty name counts as
     * safe. filename must not be null.
     */
    public static boolean isSafeFileName(final String filename) {
        boolean result = true;

        char[] chars = filename.toCharArray();
        for (char aChar : chars) {
            if (-1 != INVALID_FILENAME_CHARS.indexOf(aChar)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Replaces each forbidden character with one underscore and keeps the length: "a:b/c" becomes
     * "a_b_c".
     */
    public static String sanitizeFileName(final String filename) {
        String result = "";

        char[] chars = filename.toCharArray();
        for (char aChar : chars) {
            if (-1 != INVALID_FILENAME_CHARS.indexOf(aChar)) {
                result += "_";
            } else {
                result += aChar;
            }
        }
        return result;
    }

    /**
     * Unconditionally close a <code>Closeable</code>.
     * <p>
     * Equivalent to {@link Closeable#close()}, except any exceptions will be ignored.
     * This is typically used in finally blocks.
     * <p>
     *
     * @param closeable the object to close, may be null or already closed, not throw exception
     */
    public static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    /**
     * Closes in argument order and ignores any Exception, not only IOException, so one failing
     * close does not stop the rest. Calls with two or more arguments, or with an array, pick this
     * overload.
     */
    public static void closeQuietly(final Closeable... closeableArr) {
        for (Closeable closeable : closeableArr) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    public static String encodeString(String value) {
        // Uses the platform default charset, the URL-safe alphabet, no line breaks and no trailing
        // "=", so "ab" (two bytes) encodes to three characters instead of four. value must not be
        // null.
        String encodedString = Base64.encodeToString(value.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return encodedString;
    }

    /**
     * Falls back on a null bundle, and also when the key is absent or holds a null String.
     */
    public static String getStringOrDefault(final Bundle bundle, final String key, String defValue) {
        if (null != bundle) {
            String _v = bundle.getString(key);
            if (null != _v) {
                return _v;
            }
        }
        return defValue;
    }

    /**
     * bundle must not be null; unlike getStringOrDefault, this method has no null check.
     */
    public static int getIntOrDefault(Bundle bundle, String key, int defValue) {
        return bundle.getInt(key, defValue);
    }

    public static int getHomeId() {
        return android.R.id.home;
    }


    /**
     * Splits the message into consecutive 1000-character pieces and logs each at info level: 2500
     * characters log as 1000, 1000 and 500. A null or empty message logs nothing.
     */
    public static void logChunked(String tag, String messageChunked) {
        final int CHUNK_SIZE = 1000;
        int rest = null == messageChunked ? 0 : messageChunked.length();
        int start = 0;
        while (rest > 0) {
            int next = Math.min(CHUNK_SIZE, rest);
            String text = messageChunked.substring(start, start + next);
            Log.i(tag, text);
            rest -= next;
            start += next;
        }
    }

    public static void tileBackground(View view) {
        if (view != null) {
            Drawable background = view.getBackground();
            if (background != null && background instanceof BitmapDrawable) {
                BitmapDrawable bgDrawable = (BitmapDrawable) background;
                // mutate gives this drawable its own state, so the tile mode does not spread to
                // other drawables loaded from the same resource.
                bgDrawable.mutate();
                bgDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
            }
        }
    }


    /**
     * True only when both values are non-null and equal; a null pair, a null value on either side,
     * or an exception from either accessor gives false.
     */
    public static boolean isMatching(final MetadataPair metadataPair) {
        if (null != metadataPair) {
            try {
                String second = metadataPair.second();
                if (null != second) {
                    String first = metadataPair.first();
                    if (null != first) {
                        return second.equals(first);
                    }
                }
            } catch (Exception ex) {

            }
        }
        return false;
    }


    @SuppressWarnings("deprecation")
    public static void setBackgroundCompat(View view, Drawable drawable) {
        // setBackground exists only from API 16, so older devices use the deprecated method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Returns the manifest meta-data string for key, or defValue when there is no meta-data, no
     * such entry, or the package lookup fails.
     */
    public static String getMetaDataString(Context context, String key, String defValue) {
        try {
            Bundle metaData = getMetaData(context);
            String value = metaData != null ? metaData.getString(key) : null;
            if (value != null) {
                defValue = value;
            }
        } catch (NameNotFoundException e) {
            Log.e("Metadata", "error: " + e.getMessage(), e);
        }

        return defValue;
    }

    public static boolean getMetaDataBoolean(Context context, final String key, boolean defValue) {
        try {
            Bundle metaData = getMetaData(context);
            // getBoolean already falls back to defValue when the entry is missing.
            boolean value = metaData != null ? metaData.getBoolean(key, defValue) : defValue;
            defValue = value;
        } catch (NameNotFoundException e) {
            Log.e("Metadata", "error: " + e.getMessage(), e);
        }
        return defValue;
    }

    private static Bundle getMetaData(Context context) throws NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        // Null when the manifest declares no meta-data, which both callers check for.
        return applicationInfo.metaData;
    }

    public static JSONObject newJsonObject() {
        return new JSONObject();
    }
    /**
     * Returns null, after logging, when put rejects the key or the value.
     */
    public static JSONObject createJsonObject(final String key, final Object value) {
        JSONObject jsonObject = null;
        try {
            jsonObject = newJsonObject().put(key, value);
        } catch (JSONException e) {
            Log.e("EXCEPTION", e.getMessage(), e);
        }
        return jsonObject;
    }


    public interface MetadataPair {
        String first();

        String second();
    }

}
