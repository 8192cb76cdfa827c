package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Greyscale: every pixel gets its luminance (0.299 R + 0.587 G + 0.114 B) in all three channels.
 */
public class GreyFilter extends ImageFilter {

    public GreyFilter(FilterContext context) {
        super(context);
    }

    @Override
    public Bitmap apply(Bitmap bitmap) {
        int[] pixels = context.readPixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int grey = (int) (0.299 * Color.red(p) + 0.587 * Color.green(p) + 0.114 * Color.blue(p));
            pixels[i] = Color.argb(Color.alpha(p), grey, grey, grey);
        }
        return context.writePixels(bitmap, pixels);
    }
}
