package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Grain: every pixel is lightened or darkened by a random amount of up to 40 levels, the same in
 * all three channels.
 */
public class NoiseFilter extends ImageFilter {

    private static final int AMOUNT = 40;

    public NoiseFilter(FilterContext context) {
        super(context);
    }

    @Override
    public Bitmap apply(Bitmap bitmap) {
        int[] pixels = context.readPixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int noise = context.random.nextInt(2 * AMOUNT + 1) - AMOUNT;
            pixels[i] = Color.argb(Color.alpha(p), FilterContext.clamp(Color.red(p) + noise),
                    FilterContext.clamp(Color.green(p) + noise), FilterContext.clamp(Color.blue(p) + noise));
        }
        return context.writePixels(bitmap, pixels);
    }
}
