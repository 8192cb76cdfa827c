/*
 * Persists upload tickets in one SQLite table, with one row per ticket keyed by a unique ticket id
 * and a unique file path, and rebuilds UploadTicket objects from those rows. Every read and write
 * runs inside a block synchronized on a static lock that all instances share, and gets its
 * connection from getDatabase, which opens the database writable. Lookups log failures and return
 * null or a fallback value instead of throwing, while insert and updateTicket log and rethrow
 * constraint violations. findMatchingTicket scans every row, deserializes each row's transcoding
 * parameters, returns the first match filled by fillTicket, and deletes rows whose parameters
 * cannot be deserialized. Any schema version change drops and recreates the table, which discards
 * all stored tickets.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.zaldaro.api.lib.data.ImageTranscodingParameters;
import com.zaldaro.api.lib.data.VideoTranscodingParameters;
import com.zaldaro.api.lib.domain.MediaType;
import com.zaldaro.api.lib.domain.UploadTicket;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.obdarix.util.misc.DeserializeException;

public class TicketStore extends SQLiteOpenHelper {
    /**
     * Raising this value makes onUpgrade run on the next open, and onUpgrade deletes every stored
     * ticket.
     */
    private static final int DATABASE_VERSION = 10;
    public static final String TABLE_NAME = "tickets";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TICKET = "ticket";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_MEDIA = "media";
    public static final String COLUMN_ISLOCAL = "islocal";
    public static final String COLUMN_EXT = "ext";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_STORED = "stored";
    public static final String COLUMN_TOTAL = "total";
    public static final String COLUMN_PARAMS = "params";
    public static final String COLUMN_STORYNAME = "storyname";
    public static final String COLUMN_DATEADDED = "dateadded";
    /**
     * Static, so every TicketStore instance serializes its database access through the same
     * monitor. getDatabase takes it again inside already-locked methods, which works because Java
     * monitors are reentrant.
     */
    private static final Object LOCK = new Object();

    /**
     * Each call builds a new helper, and the caller releases it with closeDatabase.
     */
    public static TicketStore open(Context context) {
        return new TicketStore(context);
    }

    /**
     * Accepts null, so a caller can use it in a finally block without checking first.
     */
    public static void closeDatabase(TicketStore db) {
        if (db != null) {
            db.close();
        }
    }

    // Places the database in the app folder on external storage when it is mounted.
    private static String resolvePath(Context context, String name) {
        // When storage is not mounted, the bare name is returned and SQLiteOpenHelper places the
        // file in the app's private database directory.
        String filePath = null;
        String dbName = name;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            filePath = StoragePaths.getBaseStorageDir(context).getAbsolutePath() + File.separator + StoragePaths.getAppFolderName(context) + File.separator + dbName;
            File f = new File(filePath);
            // The parent folders are created first because SQLite cannot open a file at an
            // absolute path whose directory does not exist.
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            dbName = f.getAbsolutePath();
        }
        return dbName;
    }

    private TicketStore(Context context) {
        super(context, resolvePath(context, "stories.db"), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Both ticket and path are NOT NULL UNIQUE, so an insert that repeats either value or
        // leaves either one out raises SQLiteConstraintException. ext and type are also NOT NULL.
        // params holds the serialized transcoding data as a blob.
        database.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_TICKET + " TEXT NOT NULL UNIQUE, " + COLUMN_PATH + " TEXT NOT NULL UNIQUE, " + COLUMN_MEDIA + " INT, " + COLUMN_ISLOCAL + " INT, " + COLUMN_EXT + " TEXT NOT NULL, " + COLUMN_TYPE + " TEXT NOT NULL, " + COLUMN_STORED + " INT, " + COLUMN_TOTAL + " INT, " + COLUMN_PARAMS + " DATA, " + COLUMN_STORYNAME + " TEXT, " + COLUMN_DATEADDED + " TEXT);");
        // Giving the indexes names lets onUpgrade drop them by name before it drops the table.
        database.execSQL("CREATE UNIQUE INDEX ticket_index ON " + TABLE_NAME + " (" + COLUMN_TICKET + ");");
        database.execSQL("CREATE UNIQUE INDEX path_index ON " + TABLE_NAME + " (" + COLUMN_PATH + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // There is no migration step: every upgrade discards all rows and rebuilds the empty
        // schema through onCreate.
        database.execSQL("DROP INDEX IF EXISTS ticket_index;");
        database.execSQL("DROP INDEX IF EXISTS path_index;");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
        onCreate(database);
    }

    /**
     * Holds one row of the transcoding query. Only path is public; the other fields are visible
     * within the package.
     */
    public static class TranscodingRecord {
        int angle;
        int duration;
        public String path;
        int start;
    }

    /**
     * A null ticket is ignored without error. Fields go to columns in pairs: status to islocal,
     * errorText to ext, checksum to storyname and contentType to dateadded. The find methods read
     * them back in the same pairs. mediaType must be non-null because name() is called on it.
     */
    public void insert(UploadTicket ticket) throws SQLiteConstraintException {
        if (ticket != null) {
            synchronized (LOCK) {
                try {
                    ContentValues values = new ContentValues();
                    AnalyticsHelper.logDebug("Database", "Ticket, media: " + ticket.getOffset() + ", json:" + SlideUtils.toJson(ticket));
                    values.put(COLUMN_TICKET, ticket.ticketId);
                    values.put(COLUMN_PATH, ticket.fileName);
                    values.put(COLUMN_MEDIA, ticket.getOffset());
                    values.put(COLUMN_ISLOCAL, Integer.valueOf(ticket.status));
                    values.put(COLUMN_EXT, ticket.errorText);
                    values.put(COLUMN_TYPE, ticket.mediaType.name());
                    values.put(COLUMN_STORED, ticket.storedSize);
                    values.put(COLUMN_TOTAL, ticket.totalSize);
                    values.put(COLUMN_PARAMS, ticket.transcodingData);
                    values.put(COLUMN_STORYNAME, ticket.checksum);
                    values.put(COLUMN_DATEADDED, ticket.contentType);
                    // insertOrThrow raises the constraint error instead of returning -1, and the
                    // catch below logs it and passes it on to the caller.
                    getDatabase().insertOrThrow(TABLE_NAME, COLUMN_TICKET, values);
                } catch (SQLiteConstraintException e) {
                    AnalyticsHelper.logError("SL_DB", "DB exception", e);
                    throw e;
                }
            }
        }
    }

    /**
     * Finds the row by the old ticketId and writes ticket.ticketId into the ticket column, so this
     * call can also rename a ticket. If the new id collides with another row, the constraint
     * exception is raised. media, type, params and the other text columns are left unchanged. When
     * no row matches, nothing is changed and no error is raised.
     */
    public void updateTicket(String ticketId, UploadTicket ticket) throws SQLiteConstraintException {
        synchronized (LOCK) {
            try {
                ContentValues values = new ContentValues();
                values.put(COLUMN_TICKET, ticket.ticketId);
                values.put(COLUMN_STORED, ticket.storedSize);
                values.put(COLUMN_TOTAL, ticket.totalSize);
                values.put(COLUMN_ISLOCAL, Integer.valueOf(ticket.status));

                // When fileName is null, the stored path is kept rather than being set to null,
                // which the NOT NULL column would reject.
                if (ticket.fileName != null) {
                    values.put(COLUMN_PATH, ticket.fileName);
                }

                getDatabase().update(TABLE_NAME, values, "ticket = ?", new String[]{ticketId});
            } catch (SQLiteConstraintException e) {
                AnalyticsHelper.logError("SL_DB", "DB exception", e);
                throw e;
            }
        }
    }

    /**
     * Returns null both when no row matches and when the query fails, so a caller cannot tell the
     * two cases apart.
     */
    public String findPathByTicket(UploadTicket ticket) {
        Cursor c = null;
        synchronized (LOCK) {
            try {
                // The finally block closes the cursor even when the method returns from inside the
                // try.
                c = getDatabase().rawQuery("SELECT " + COLUMN_PATH + " FROM " + TABLE_NAME + " WHERE " + COLUMN_TICKET + "=?", new String[]{ticket.ticketId});
                if (c.moveToNext()) {
                    return c.getString(0);
                }
                closeCursor(c);
                return null;
            } catch (Exception e) {
                AnalyticsHelper.logError("SL_DB", "DB exception", e);
                return null;
            } finally {
                closeCursor(c);
            }
        }
    }

    /**
     * A query failure is logged and returns null, the same result as finding no row.
     */
    public TranscodingRecord findTranscoding(UploadTicket ticket) {
        Cursor c = null;
        synchronized (LOCK) {
            try {
                // The cursor columns are, in order, path, start, duration and angle, which matches
                // the getter indexes 0 to 3 below.
                c = getDatabase().rawQuery("SELECT " + COLUMN_PATH + ", " + "start, duration, angle" + " FROM transcoding WHERE " + COLUMN_TICKET + "=?", new String[]{ticket.ticketId});
                if (c.moveToNext()) {
                    TranscodingRecord retval = new TranscodingRecord();
                    retval.path = c.getString(0);
                    retval.start = c.getInt(1);
                    retval.duration = c.getInt(2);
                    retval.angle = c.getInt(3);
                    closeCursor(c);
                    return retval;
                }
                closeCursor(c);
                return null;
            } catch (Exception e) {
                AnalyticsHelper.logError("SL_DB", "DB exception", e);
                return null;
            } finally {
                closeCursor(c);
            }
        }
    }

    /**
     * Falls back to ticket.getOffset() both when no row exists and when the query fails. The media
     * column stores that same offset at insert time.
     */
    public Long findMediaId(UploadTicket ticket) {
        Cursor c = null;
        synchronized (LOCK) {
            try {
                c = getDatabase().rawQuery("SELECT " + COLUMN_MEDIA + " FROM " + TABLE_NAME + " WHERE " + COLUMN_TICKET + "=?", new String[]{ticket.ticketId});
                if (c.moveToNext()) {
                    return c.getLong(0);
                }
                return ticket.getOffset();
            } catch (Exception e) {
                AnalyticsHelper.logError("SL_DB", "DB exception", e);
                return ticket.getOffset();
            } finally {
                closeCursor(c);
            }
        }
    }

    /**
     * Returns null when the database cannot be opened. The lookup methods then call rawQuery on
     * null, and their generic catch turns the NullPointerException into their fallback result.
     */
    protected SQLiteDatabase getDatabase() {
        SQLiteDatabase db = null;
        synchronized (LOCK) {
            try {
                db = getWritableDatabase();
            } catch (Exception e) {
                AnalyticsHelper.logError("StoryApp", "No writable db.");
            }
        }
        return db;
    }

    /**
     * The result gets totalSize from the file's current length on disk, not from the stored total
     * column. File.length() gives 0 for a missing file. fileName is not set on the result.
     */
    public UploadTicket findByPath(String path) {
        UploadTicket retval = null;
        Cursor c = null;
        synchronized (LOCK) {
            try {
                // Column order: 0 ticket, 1 media, 2 type, 3 stored, 4 params, 5 islocal, 6 ext, 7
                // storyname, 8 dateadded.
                c = getDatabase().rawQuery("SELECT " + COLUMN_TICKET + ", " + "media, type, stored, params, islocal, ext, storyname, dateadded" + " FROM " + TABLE_NAME + " WHERE " + COLUMN_PATH + "=?", new String[]{path});
                if (c.moveToNext()) {
                    retval = new UploadTicket();
                    retval.ticketId = c.getString(0);
                    retval.setOffset(Long.valueOf(c.getLong(1)));
                    // MediaType.valueOf throws IllegalArgumentException for an unknown name, and
                    // the catch below turns that into a null result.
                    retval.mediaType = MediaType.valueOf(c.getString(2));
                    retval.totalSize = new File(path).length();
                    retval.storedSize = c.getLong(3);
                    retval.transcodingData = c.getBlob(4);
                    retval.status = c.getInt(5);
                    retval.errorText = c.getString(6);
                    retval.checksum = c.getString(7);
                    retval.contentType = c.getString(8);
                    return retval;
                }
                closeCursor(c);
                return null;
            } catch (Exception e) {
                AnalyticsHelper.logError("SL_DB", "DB exception", e);
                return null;
            } finally {
                closeCursor(c);
            }
        }
    }

    /**
     * Works like findByPath but selects by ticket id. fileName comes from the path column, and
     * totalSize is that file's length measured now.
     */
    public UploadTicket findByTicket(String ticket) {
        UploadTicket retval = null;
        Cursor c = null;
        synchronized (LOCK) {
            try {
                c = getDatabase().rawQuery("SELECT " + COLUMN_PATH + ", " + "media, type, stored, params, islocal, ext, storyname, dateadded" + " FROM " + TABLE_NAME + " WHERE " + COLUMN_TICKET + "=?", new String[]{ticket});
                if (c.moveToNext()) {
                    retval = new UploadTicket();
                    retval.ticketId = ticket;
                    retval.fileName = c.getString(0);
                    retval.setOffset(Long.valueOf(c.getLong(1)));
                    retval.mediaType = MediaType.valueOf(c.getString(2));
                    retval.totalSize = new File(retval.fileName).length();
                    retval.storedSize = c.getLong(3);
                    retval.transcodingData = c.getBlob(4);
                    retval.status = c.getInt(5);
                    retval.errorText = c.getString(6);
                    retval.checksum = c.getString(7);
                    retval.contentType = c.getString(8);
                    return retval;
                }
                closeCursor(c);
                return null;
            } catch (Exception e) {
                AnalyticsHelper.logError("SL_DB", "DB exception", e);
                return null;
            } finally {
                closeCursor(c);
            }
        }
    }

    /**
     * Close errors are swallowed so that a repeated close in a finally block cannot replace the
     * method's return value.
     */
    private void closeCursor(Cursor c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the first ticket whose parameters use this codec. Video must also have width and
     * height both at -1, an image matches by its format, and other media types never match.
     */
    public UploadTicket findMatchingTicket(String codec) {
        Cursor c = null;
        synchronized (LOCK) {
            // Tickets whose transcoding parameters cannot be read are removed once the scan ends.
            Set<String> damagedIds = new HashSet<>();
            try {
                // This column order differs from the other lookups (6 path, 7 total, 8 ext, 9
                // storyname, 10 dateadded). fillTicket reads by these positions, so changing this
                // select means changing fillTicket too.
                c = getDatabase().rawQuery("SELECT " + COLUMN_TICKET + ", " + "media, type, stored, params, islocal, path, total, ext, storyname, dateadded" + " FROM " + TABLE_NAME, null);
                while (c.moveToNext()) {
                    UploadTicket t = new UploadTicket();
                    t.mediaType = MediaType.valueOf(c.getString(2));
                    t.transcodingData = c.getBlob(4);
                    String ticket = c.getString(0);
                    try {
                        // For example, with codec "h264", a video row whose parameters say h264 at
                        // 1280 by 720 does not match. Only a row with width and height both at -1
                        // matches.
                        switch (t.mediaType) {
                            case Video:
                                VideoTranscodingParameters tp = t.getVideoParameters();
                                if (tp != null && tp.codec.equals(codec) && -1 == tp.width && -1 == tp.height) {
                                    // Returning from inside the loop skips the cleanup below, so
                                    // damaged ids collected from earlier rows are not deleted in
                                    // that call.
                                    return fillTicket(c, ticket, t);
                                }
                                break;
                            case Image:
                                ImageTranscodingParameters ip = t.getImageParameters();
                                // Images match on format alone; their dimensions are not checked.
                                if (ip == null || !ip.format.equals(codec)) {
                                    break;
                                }
                                return fillTicket(c, ticket, t);
                            default:
                                break;
                        }
                    } catch (DeserializeException e) {
                        // Only DeserializeException marks a row as damaged. Any other exception
                        // reaches the outer catch and ends the whole scan.
                        damagedIds.add(ticket);
                    }
                }
            } catch (Exception e) {
                AnalyticsHelper.logError("SL_DB", "DB exception", e);
            } finally {
                closeCursor(c);
            }
            // Deletion runs after the cursor is closed but still under the same lock, so no other
            // store call can touch the rows in between.
            try {
                SQLiteDatabase db = getDatabase();
                for (String tid : damagedIds) {
                    AnalyticsHelper.logWarning("LOCAL_TICKETS", "remove ticket from database: " + tid);
                    db.delete(TABLE_NAME, "ticket=?", new String[]{tid});
                }
            } catch (Exception e) {
                AnalyticsHelper.logError("SL_DB_JOBS", "Tickets cleanup error.", e);
            }
            // Reached when no row matched or when the scan failed.
            return null;
        }
    }

    /**
     * Expects a cursor positioned on a row of findMatchingTicket's query. Here totalSize comes
     * from the stored total column, unlike the lookups that measure the file. mediaType and
     * transcodingData stay as the caller already set them.
     */
    public UploadTicket fillTicket(Cursor c, String ticket, UploadTicket t) {
        t.ticketId = ticket;
        t.setOffset(Long.valueOf(c.getLong(1)));
        t.storedSize = c.getLong(3);
        t.status = c.getInt(5);
        t.fileName = c.getString(6);
        t.totalSize = c.getLong(7);
        t.errorText = c.getString(8);
        t.checksum = c.getString(9);
        t.contentType = c.getString(10);
        return t;
    }
}
