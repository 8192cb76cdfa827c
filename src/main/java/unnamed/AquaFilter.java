package unnamed;

import android.graphics.Color;

/**
 * Aqua tone: red is damped to a third and blue is lifted a third of the way to full, so the image
 * turns blue-green.
 */
public class AquaFilter extends PixelFilter {

    public AquaFilter(FilterContext context) {
        super(context);
    }

    @Override
    protected int filterPixel(int p) {
        int blue = Color.blue(p);
        return Color.argb(Color.alpha(p), Color.red(p) / 3, Color.green(p), blue + (255 - blue) / 3);
    }
}
