package unnamed;

import android.graphics.Color;

/**
 * Grain: every pixel is lightened or darkened by a random amount of up to 40 levels, the same in
 * all three channels.
 */
public class NoiseFilter extends PixelFilter {

    private static final int AMOUNT = 40;

    public NoiseFilter(FilterContext context) {
        super(context);
    }

    @Override
    protected int filterPixel(int p) {
        int noise = context.random.nextInt(2 * AMOUNT + 1) - AMOUNT;
        return Color.argb(Color.alpha(p), FilterContext.clamp(Color.red(p) + noise),
                FilterContext.clamp(Color.green(p) + noise), FilterContext.clamp(Color.blue(p) + noise));
    }
}
