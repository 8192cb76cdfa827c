package unnamed;

import com.tumblr.jumblr.types.PhotoSize;

import java.util.List;

/**
 * One photo of a PhotoSet, in the sizes the server has.
 */
public class PhotoItem extends ApiHolder {

	private List<PhotoSize> sizes;

	/** The URL of the smallest size at least the given width wide, else of the widest; null when there are none. */
	public String getUrl(int width) {
		PhotoSize best = null;
		if (sizes != null) {
			for (PhotoSize size : sizes) {
				if (best == null
						|| (size.getWidth() >= width ? best.getWidth() < width || size.getWidth() < best.getWidth()
								: best.getWidth() < width && size.getWidth() > best.getWidth())) {
					best = size;
				}
			}
		}
		return best == null ? null : best.getUrl();
	}
}
