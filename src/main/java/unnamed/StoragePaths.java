/*
 * Builds paths under a base folder chosen by a manifest flag, either external or internal storage,
 * plus an app folder name taken from manifest metadata. Some methods also create the folder and a
 * no-media marker. The directory-path methods return null when no base folder is available. Temp
 * file names combine a timestamp with a process-wide counter.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Paths take the form base/appFolder/..., e.g. base/org.obdarix.util/temp when the manifest sets no
 * folder name.
 */
public class StoragePaths {

    /**
     * The counter appended to temp names; only nextSequence changes it, under the class lock.
     */
    static volatile int sequence = 0;

    public static String getCacheDirPath(Context context) {
        final File baseStorageDir = getBaseStorageDir(context);
        // Unlike the other directory methods, this one only builds the cache path and does not
        // create the folder.
        return baseStorageDir == null ? null : baseStorageDir.getAbsolutePath() + File.separator + getAppFolderName(context) + File.separator + "cache";
    }

    public static String getAppDirPath(Context context) {
        final File baseStorageDir = getBaseStorageDir(context);
        if (baseStorageDir == null) {
            return null;
        }
        final String path = baseStorageDir.getAbsolutePath() + File.separator + getAppFolderName(context);
        final File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileUtils.createNoMediaFile(path);
        return path;
    }

    public static File getBaseStorageDir(Context context) {
        // The metadata flag defaults to false, so without it files go to internal storage.
        final boolean useSdCard = CommonUtils.getMetaDataBoolean(context, "org.obdarix.util.settings.sdcard", false);
        if (useSdCard) {
            return StorageDirs.getExternalDir();
        }
        return StorageDirs.getInternalDir(context);
    }

    public static String getAppFolderName(Context context) {
        return CommonUtils.getMetaDataString(context, "org.obdarix.util.app.folder", "org.obdarix.util");
    }

    public static String prepareTempDir(Context context, boolean createNoMediaFile) {
        final File baseStorageDir = getBaseStorageDir(context);
        if (baseStorageDir == null) {
            return null;
        }
        final String base = baseStorageDir.getAbsolutePath() + File.separator + getAppFolderName(context);
        final String thumbPath = base + File.separator + "temp";
        final File parent = new File(thumbPath);
        if (!parent.exists()) {
            parent.mkdirs();
        }
        if (createNoMediaFile) {
            FileUtils.createNoMediaFile(thumbPath);
        }
        return thumbPath;
    }

    public static String getTempDir(Context context) {
        return prepareTempDir(context, true /* create no media file */);
    }

    /**
     * The name is the temp dir, a separator, a 17-digit timestamp down to milliseconds, the
     * counter, then endswith. Counter 3 with ".jpg" gives "...<timestamp>3.jpg", and the counter
     * keeps names apart within one millisecond.
     */
    public static String createTempFileName(Context context, String endswith) {
        return getTempDir(context) + File.separatorChar
                + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(new Date())
                + nextSequence()
                + endswith;
    }

    private static synchronized int nextSequence() {
        return sequence++;
    }
}
