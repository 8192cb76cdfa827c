package unnamed;

import android.graphics.Bitmap;

/**
 * A filter that maps every ARGB pixel on its own; subclasses give filterPixel.
 */
public abstract class PixelFilter extends ImageFilter {

    public PixelFilter(FilterContext context) {
        super(context);
    }

    @Override
    public Bitmap apply(Bitmap bitmap) {
        int[] pixels = context.readPixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = filterPixel(pixels[i]);
        }
        return context.writePixels(bitmap, pixels);
    }

    protected abstract int filterPixel(int p);
}
