package unnamed;

import android.view.View;

/**
 * Fits a source size (an image's, once known) into a bounding box, keeping its aspect ratio. The
 * last box is kept, so the size can be computed again when the source size arrives.
 */
public class ViewSizer {
	private int sourceWidth = 0;
	private int sourceHeight = 0;
	private int boxWidth = 0;
	private int boxHeight = 0;

	public void setSize(int width, int height) {
		sourceWidth = width;
		sourceHeight = height;
	}

	/**
	 * The whole box while the source size is unknown.
	 */
	public Dimensions fit(View view, int width, int height) {
		boxWidth = width;
		boxHeight = height;
		if (sourceWidth <= 0 || sourceHeight <= 0) {
			return new Dimensions(width, height);
		}
		return ImageCache.fitSize(sourceWidth, sourceHeight, width, height);
	}

	public Dimensions currentSize(View view) {
		return fit(view, boxWidth, boxHeight);
	}
}
