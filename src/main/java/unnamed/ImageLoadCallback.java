package unnamed;

/**
 * Listener for one image request; subclasses override onImageLoaded.
 */
public class ImageLoadCallback extends Listener {
}
