package unnamed;

import android.graphics.Bitmap;

/**
 * One image effect of the filter screen. apply returns the filtered image; the source is left
 * untouched. Filters made with the same FilterContext share its working state.
 */
public abstract class ImageFilter {

    protected final FilterContext context;

    public ImageFilter(FilterContext context) {
        this.context = context;
    }

    public abstract Bitmap apply(Bitmap bitmap);
}
