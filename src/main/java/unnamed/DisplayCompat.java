/*
 * Fills point with the display size in pixels via Display.getSize, an API 13 call that is not
 * guarded here.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.view.Display;

@SuppressLint("NewApi")
public class DisplayCompat {

    public static void readSize(Display display, Point point) {
        display.getSize(point);
    }

}
