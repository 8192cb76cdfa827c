package unnamed;

import android.graphics.Color;

/**
 * Greyscale: every pixel gets its luminance (0.299 R + 0.587 G + 0.114 B) in all three channels.
 */
public class GreyFilter extends PixelFilter {

    public GreyFilter(FilterContext context) {
        super(context);
    }

    @Override
    protected int filterPixel(int p) {
        int grey = (int) (0.299 * Color.red(p) + 0.587 * Color.green(p) + 0.114 * Color.blue(p));
        return Color.argb(Color.alpha(p), grey, grey, grey);
    }
}
