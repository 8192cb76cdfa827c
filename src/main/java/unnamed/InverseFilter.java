package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Negative: every colour channel becomes 255 minus itself; alpha is kept.
 */
public class InverseFilter extends ImageFilter {

    public InverseFilter(FilterContext context) {
        super(context);
    }

    @Override
    public Bitmap apply(Bitmap bitmap) {
        int[] pixels = context.readPixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p), 255 - Color.red(p), 255 - Color.green(p), 255 - Color.blue(p));
        }
        return context.writePixels(bitmap, pixels);
    }
}
