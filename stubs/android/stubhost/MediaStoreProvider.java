/*
 * Stand-in for the device's MediaStore content provider (authority "media"). The app reads the
 * host's photos, videos and music through MediaStore; a test machine has no such provider, so
 * tests register this one (Robolectric.setupContentProvider(MediaStoreProvider.class, "media"))
 * and insert the rows a device would hold. It keeps one SQLite table per kind (images, video,
 * audio) under content://media/<volume>/<kind>/media[/<id>], numbers the rows of all three in one
 * sequence as a device does, keeps the columns the app inserts (title, datetaken, album,
 * description, ...) and serves each row's file by id. Like a device, it fills in on insert what the
 * caller leaves out: the file's path (its kind's standard folder on external storage, under its
 * display name or else a name of its own), the bucket (the folder's name, and an id from the
 * folder's path, the same for every file in that folder) and date_added (now, in seconds).
 */
package stubhost;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] KINDS = {"images", "video", "audio"};
    private static final String[] FOLDERS = {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC};
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE ids (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
                for (String kind : KINDS)
                    db.execSQL("CREATE TABLE " + kind + " (_id INTEGER PRIMARY KEY, _data TEXT,"
                            + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, artist TEXT,"
                            + " bucket_id TEXT, bucket_display_name TEXT, date_added INTEGER, duration INTEGER,"
                            + " datetaken INTEGER, album TEXT, description TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table of a media uri (…/images/media, …/video/media, …/audio/media), or an error. */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 3 && "media".equals(segments.get(2)))
            for (String kind : KINDS)
                if (kind.equals(segments.get(1)))
                    return kind;
        throw new IllegalArgumentException("unknown media uri " + uri);
    }

    private static boolean hasId(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table(uri));
        if (hasId(uri))
            builder.appendWhere("_id=" + ContentUris.parseId(uri));
        return builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        // the next id of the one sequence that images, video and audio share
        values = new ContentValues(values);
        long next = db.insert("ids", "_id", null);
        values.put("_id", next);
        if (values.getAsString("_data") == null) {
            String name = values.getAsString("_display_name");
            File standard = Environment.getExternalStoragePublicDirectory(FOLDERS[Arrays.asList(KINDS).indexOf(table)]);
            values.put("_data", new File(standard, name != null ? name : table + "-" + next).getPath());
        }
        File folder = new File(values.getAsString("_data")).getParentFile();
        if (!values.containsKey("bucket_id"))
            values.put("bucket_id", String.valueOf(folder.getPath().toLowerCase().hashCode()));
        if (!values.containsKey("bucket_display_name"))
            values.put("bucket_display_name", folder.getName());
        if (!values.containsKey("date_added"))
            values.put("date_added", System.currentTimeMillis() / 1000);
        long id = db.insert(table, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A row's own file, read-only, as MediaStore serves it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[]{"_data"}, null, null, null);
        try {
            if (!hasId(uri) || !cursor.moveToFirst() || cursor.getString(0) == null)
                throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            cursor.close();
        }
    }
}
