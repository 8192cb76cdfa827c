package unnamed;

import android.os.Environment;

import java.io.File;

/**
 * The device's storage roots, as android.os.Environment gives them: the shared (external) storage
 * and the internal user data directory.
 */
public class StorageDirs {

    public static File getExternalDir() {
        return Environment.getExternalStorageDirectory();
    }

    public static File getExternalRoot() {
        return getExternalDir();
    }

    public static File getExternalStorage() {
        return getExternalDir();
    }

    public static File getStorageRoot() {
        return getExternalDir();
    }

    public static File getInternalDir() {
        return Environment.getDataDirectory();
    }

    public static File getFilesDir() {
        return getInternalDir();
    }
}
