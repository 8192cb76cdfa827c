/*
 * Thin wrappers for two API 11 members, MenuItem.setShowAsAction and
 * BitmapFactory.Options.inBitmap. NewApi is suppressed, and nothing here checks the API level.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MenuItem;

@SuppressLint("NewApi")
public class CompatUtils {

    public static void setShowAsAction(MenuItem item, int showAsAction) {
        item.setShowAsAction(showAsAction);
    }

    public static void setInBitmap(BitmapFactory.Options options, Bitmap bitmap) {
        options.inBitmap = bitmap;
    }

}
