package unnamed;

import android.graphics.Bitmap;

/**
 * Interface for defining an object that uses a bitmap.
 *
 */
public interface BitmapSource {
	
	/**
	 * Get a reference to the bitmap.
	 * @return The bitmap.
	 */
	public Bitmap getBitmap();

}
