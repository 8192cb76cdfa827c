package unnamed;

import android.graphics.Bitmap;

import java.util.Random;

/**
 * State shared by the filters of one screen: the random source for noise and the pixel
 * read/write steps of the per-pixel filters.
 */
public class FilterContext {

    public final Random random = new Random();

    public FilterContext() {
    }

    /**
     * All pixels of the bitmap as ARGB ints, row by row.
     */
    public int[] readPixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /**
     * A new ARGB_8888 bitmap of the source's size holding the given pixels.
     */
    public Bitmap writePixels(Bitmap source, int[] pixels) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        return result;
    }

    public static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
