/*
 * Helpers that save and restore values in a Bundle or Parcel, with defaults on the read side.
 * Serializable objects go through Java serialization: toByteArray turns an object into bytes for
 * putSerializable and writeToParcel, and fromByteArray turns them back for restoreObject and
 * readFromParcel. The typed getters read a key only when the Bundle contains it, and the matching
 * typed putters remove the key for a null value, so a later read falls back to its default. Also
 * converts JSON through a Jackson type reference and saves and restores a list's scroll position
 * in a ListState.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.fasterxml.jackson.core.type.TypeReference;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.obdarix.util.misc.ListState;

@SuppressWarnings({"unused", "rawtypes"})
public class BundleUtils {

    // Returns defObj only when the Bundle, key or entry is missing, or when the stored class no
    // longer matches (InvalidClassException). A present key that holds a null array, or bytes that
    // fail to deserialize for any other reason, yields null instead of defObj.
    public static Object restoreObject(final Bundle inState, final String key, final Object defObj) {
        if (inState != null && key != null && inState.containsKey(key)) {
            try {
                byte[] byteArray = inState.getByteArray(key);
                return fromByteArray(byteArray);
            } catch (InvalidClassException ex) {
                Log.e("SAVE_UTILS", "restore exception.", ex);
            }
        }
        return defObj;
    }

    public static boolean getBooleanOrDefault(final Bundle inState, final String key, boolean defObj) {
        boolean result = defObj;
        if (inState != null && key != null && inState.containsKey(key)) {
            result = inState.getBoolean(key);
        }
        return result;
    }

    public static String getStringOrDefault(final Bundle inState, final String key, String defObj) {
        String result = defObj;
        if (inState != null && key != null && inState.containsKey(key)) {
            result = inState.getString(key);
        }
        return result;
    }

    // containsKey decides, not the value: after putFloat stores 1.5f under "zoom",
    // getFloatOrDefault(b, "zoom", 2f) returns 1.5f; after putFloat(b, "zoom", null) removes the
    // key, it returns 2f. Integer and Long follow the same pattern.
    public static Float getFloatOrDefault(final Bundle inState, final String key, Float defObj) {
        Float result = defObj;
        if (inState != null && key != null && inState.containsKey(key)) {
            result = inState.getFloat(key);
        }
        return result;
    }

    public static Integer getIntegerOrDefault(final Bundle inState, final String key, Integer defObj) {
        Integer result = defObj;
        if (inState != null && key != null && inState.containsKey(key)) {
            result = inState.getInt(key);
        }
        return result;
    }

    public static Long getLongOrDefault(final Bundle inState, final String key, Long defObj) {
        Long result = defObj;
        if (inState != null && key != null && inState.containsKey(key)) {
            result = inState.getLong(key);
        }
        return result;
    }

    // outState must not be null. A null value, or one that fails to serialize, still stores the
    // key with a null array, so restoreObject then returns null rather than its default.
    public static void putSerializable(final Bundle outState, final String key,
                                       final Serializable value) {
        outState.putByteArray(key, null == value ? null : toByteArray(value));
    }

    public static void putBoolean(final Bundle outState, final String key,
                                  final boolean value) {
        outState.putBoolean(key, value);
    }

    public static void putString(final Bundle outState, final String key,
                                 final String value) {
        outState.putString(key, value);
    }

    public static void putFloat(final Bundle outState, final String key,
                                Float value) {
        if (null == value) {
            outState.remove(key);
        } else {
            outState.putFloat(key, value);
        }
    }

    public static void putInteger(final Bundle outState, final String key,
                                  Integer value) {
        if (null == value) {
            outState.remove(key);
        } else {
            outState.putInt(key, value);
        }
    }

    public static void putLong(final Bundle outState, final String key,
                               Long value) {
        if (null == value) {
            outState.remove(key);
        } else {
            outState.putLong(key, value);
        }
    }

    // index is the adapter position of the first visible row and count is that row's top edge in
    // pixels, negative when the row is partly scrolled off; with no child view the offset is
    // stored as 0.
    public static void saveListState(AbsListView listView, ListState inState) {
        if (listView != null && inState != null) {
            inState.index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            inState.count = v == null ? 0 : v.getTop();
        }
    }

    public static void restoreListState(final AbsListView listView,
                                        final ListState inState) {
        if (listView != null && inState != null) {
            // A ListView gets back both the position and the pixel offset, a GridView only the
            // position; other AbsListView types are left unchanged.
            if (listView instanceof ListView) {
                ((ListView) listView).setSelectionFromTop(inState.index, inState.count);
            } else if (listView instanceof GridView) {
                ((GridView) listView).setSelection(inState.index);
            }
        }
    }

    // Returns null for a null or empty string, a null type reference, or any parse failure, which
    // is only logged.
    public static Object jsonToObject(final String inputString, final TypeReference valueTypeRef) {
        Object result = null;
        if (inputString != null && inputString.length() != 0) {
            if (valueTypeRef != null) {
                try {
                    result = (new JsonMapper(valueTypeRef)).fromJson(inputString);
                } catch (Exception ex) {
                    Log.e("SlideUtils", "JSON2OBJ convert exception.", ex);
                }
            }
        }

        return result;
    }

    // OBJECT-BYTES CONV
    public static byte[] toByteArray(final Serializable obj) {
        byte[] result = null;
        ByteArrayOutputStream bos = null;
        ObjectOutputStream objOS = null;
        try {
            bos = new ByteArrayOutputStream(256);
            objOS = new ObjectOutputStream(bos);
            // writeUnshared writes the object as a new copy, never as a back-reference to
            // something written earlier on the stream. The 256-byte buffer is only an initial size
            // and grows as needed.
            objOS.writeUnshared(obj);
            objOS.flush();
            // Stays null if serialization throws, for example when the object graph holds a
            // non-serializable field.
            result = bos.toByteArray();
        } catch (Exception ex) {
            Log.e("SlideUtils", "toByteArray error", ex);
        } finally {
            // Closes the object stream before the byte stream it wraps.
            CommonUtils.closeQuietly(objOS, bos);
        }
        return result;
    }


    // PARCELS
    public static void writeToParcel(final Parcel dest, final Serializable obj) {
        byte[] dataArr = toByteArray(obj);
        if (null == dataArr) {
            // A zero length marks a failed serialization; readFromParcel reads it and returns null
            // without reading an array.
            dest.writeInt(0);
        } else {
            // The length prefix lets readFromParcel size its buffer exactly before readByteArray
            // fills it, so reads must mirror this order.
            dest.writeInt(dataArr.length);
            dest.writeByteArray(dataArr);
        }
    }

    public static Object fromByteArray(final byte[] dataArr) throws InvalidClassException {
        Object result = null;
        if (null != dataArr) {
            ByteArrayInputStream bis = null;
            ObjectInputStream ois = null;
            try {
                bis = new ByteArrayInputStream(dataArr);
                ois = new ObjectInputStream(bis);
                result = ois.readUnshared();
            } catch (InvalidClassException ex) {
                throw ex;
            } catch (Exception ex) {
                Log.e("SlideUtils", "fromByteArray error: " + ex.getMessage());
            } finally {
                CommonUtils.closeQuietly(ois, bis);
            }
        }

        return result;
    }

    public static Object readFromParcel(final Parcel in) {
        Object result = null;
        int size = in.readInt();
        if (size > 0) {
            byte[] mBytes = new byte[size];
            in.readByteArray(mBytes);
            try {
                result = fromByteArray(mBytes);
            } catch (InvalidClassException ex) {
                Log.e("SlideUtils", "parcel_read error: " + ex.getMessage());
            }
        }
        return result;
    }

}
