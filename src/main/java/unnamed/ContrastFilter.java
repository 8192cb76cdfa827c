package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Raises contrast: every channel moves away from mid-grey (128) by half again its distance.
 */
public class ContrastFilter extends ImageFilter {

    private static final double FACTOR = 1.5;

    public ContrastFilter(FilterContext context) {
        super(context);
    }

    @Override
    public Bitmap apply(Bitmap bitmap) {
        int[] pixels = context.readPixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p), stretch(Color.red(p)), stretch(Color.green(p)), stretch(Color.blue(p)));
        }
        return context.writePixels(bitmap, pixels);
    }

    private static int stretch(int channel) {
        return FilterContext.clamp((int) Math.round((channel - 128) * FACTOR + 128));
    }
}
