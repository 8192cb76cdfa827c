package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The storage roots: the shared (external) storage as android.os.Environment gives it, and the
 * app's internal storage.
 */
public class StorageDirs {

    public static File getExternalDir() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * The app's own internal storage.
     */
    public static File getInternalDir(Context context) {
        return context.getFilesDir();
    }
}
