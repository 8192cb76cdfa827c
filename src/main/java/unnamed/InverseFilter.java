package unnamed;

import android.graphics.Color;

/**
 * Negative: every colour channel becomes 255 minus itself; alpha is kept.
 */
public class InverseFilter extends PixelFilter {

    public InverseFilter(FilterContext context) {
        super(context);
    }

    @Override
    protected int filterPixel(int p) {
        return Color.argb(Color.alpha(p), 255 - Color.red(p), 255 - Color.green(p), 255 - Color.blue(p));
    }
}
