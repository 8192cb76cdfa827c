/*
 * Plain holder pairing a thumbnail with a label, path and ImageFilter source.
 */
package unnamed;

import android.graphics.Bitmap;

public class AlbumPreview {

    public Bitmap thumbnail;
    public String label;
    public String path;
    public ImageFilter source;

}
