package unnamed;

import android.graphics.Bitmap;

/**
 * Receives the bitmap that ImageDecoder.decode produced.
 */
public class ImageResult {
    public Bitmap bitmap;
}
