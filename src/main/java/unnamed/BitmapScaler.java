/*
 * Produces a new ARGB_8888 bitmap that holds the source drawn stretched by one factor on both
 * axes, and keeps the source's density; the public method only forwards to the private one.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapScaler {
    private static final Paint paint = new Paint(3);

    public static Bitmap createScaledBitmap(int b, float scale, Bitmap src) {
        return drawScaled(b, scale, src);
    }

    private static Bitmap drawScaled(int b, float scale, Bitmap src) {
        Bitmap dest;

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        // Sizes are truncated, not rounded. For example, a 101x50 source at scale 0.5 gives 50.5
        // and 25.0, so the destination is 50x25. A result of zero makes createBitmap throw.
        int scaledSrcWidth = (int)((float) srcWidth * scale);
        int scaledSrcHeight = (int)(scale * (float)srcHeight);
        Rect srcR = new Rect(0, 0, src.getWidth(), src.getHeight());

        dest = Bitmap.createBitmap(scaledSrcWidth, scaledSrcHeight, Bitmap.Config.ARGB_8888);
        dest.setDensity(src.getDensity());
        RectF destR = new RectF(0, 0, scaledSrcWidth, scaledSrcHeight);
        Canvas canvas = new Canvas(dest);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(src, srcR, destR, paint);
        return dest;
    }

}
