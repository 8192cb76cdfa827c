package unnamed;

import android.graphics.Color;

/**
 * Raises contrast: every channel moves away from mid-grey (128) by half again its distance.
 */
public class ContrastFilter extends PixelFilter {

    private static final double FACTOR = 1.5;

    public ContrastFilter(FilterContext context) {
        super(context);
    }

    @Override
    protected int filterPixel(int p) {
        return Color.argb(Color.alpha(p), stretch(Color.red(p)), stretch(Color.green(p)), stretch(Color.blue(p)));
    }

    private static int stretch(int channel) {
        return FilterContext.clamp((int) Math.round((channel - 128) * FACTOR + 128));
    }
}
