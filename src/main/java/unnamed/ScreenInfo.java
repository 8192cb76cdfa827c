/*
 * Returns the default display's size in pixels: the window service's default display is handed to
 * DisplayCompat.readSize, which fills the new Point returned here.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Size of the default display, in pixels.
 */
public class ScreenInfo {

    public static Point getDisplaySize(Context context) {
        final Point size = new Point();
        DisplayCompat.readSize(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), size);
        return size;
    }
}
