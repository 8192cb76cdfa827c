package unnamed;

import android.graphics.Bitmap;

/**
 * Gives ImageSaver a bitmap in ARGB_8888, the config it renders and compresses in; a bitmap in
 * another config is copied.
 */
public class BitmapConverter {

	public static Bitmap convert(Bitmap bitmap) {
		return bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}
}
