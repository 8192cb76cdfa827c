package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Disk cache of downloaded media under StoragePaths.getCacheDirPath: one file per url and
 * extension, named by the MD5 of the url.
 */
public class CacheStore {

    private static CacheStore instance;

    private final File dir;

    private CacheStore(File dir) {
        this.dir = dir;
    }

    /**
     * Null when there is no storage to cache on.
     */
    public static synchronized CacheStore getInstance(Context context) {
        if (instance == null) {
            final String path = StoragePaths.getCacheDirPath(context);
            if (path == null) {
                return null;
            }
            instance = new CacheStore(new File(path));
        }
        return instance;
    }

    /**
     * Where the file for url and extension is kept, whether or not it exists yet.
     */
    public String getFilePath(String url, String extension) {
        return new File(dir, fileName(url) + "." + extension).getAbsolutePath();
    }

    /**
     * The cached file's path, or null when it is not cached.
     */
    public String getPath(String url, String extension) {
        final String path = getFilePath(url, extension);
        return new File(path).isFile() ? path : null;
    }

    public OutputStream openForWrite(String url, String extension) throws FileNotFoundException {
        dir.mkdirs();
        return new FileOutputStream(getFilePath(url, extension), false);
    }

    public OutputStream openForAppend(String url, String extension) throws FileNotFoundException {
        dir.mkdirs();
        return new FileOutputStream(getFilePath(url, extension), true);
    }

    public void remove(String url, String extension) {
        new File(getFilePath(url, extension)).delete();
    }

    public void clear() {
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static String fileName(String url) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(url).getBytes(TextEncoding.CHARSET));
            final StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(String.valueOf(url).hashCode());
        }
    }
}
