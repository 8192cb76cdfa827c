package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Aqua tone: red is damped to a third and blue is lifted a third of the way to full, so the image
 * turns blue-green.
 */
public class AquaFilter extends ImageFilter {

    public AquaFilter(FilterContext context) {
        super(context);
    }

    @Override
    public Bitmap apply(Bitmap bitmap) {
        int[] pixels = context.readPixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int blue = Color.blue(p);
            pixels[i] = Color.argb(Color.alpha(p), Color.red(p) / 3, Color.green(p), blue + (255 - blue) / 3);
        }
        return context.writePixels(bitmap, pixels);
    }
}
