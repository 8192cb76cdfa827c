package unnamed;

import android.graphics.Bitmap;

/**
 * Leaves the image as it is.
 */
public class OriginalFilter extends ImageFilter {

    public OriginalFilter(FilterContext context) {
        super(context);
    }

    @Override
    public Bitmap apply(Bitmap bitmap) {
        return bitmap;
    }
}
