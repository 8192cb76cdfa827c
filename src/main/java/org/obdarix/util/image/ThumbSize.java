package org.obdarix.util.image;

/**
 * Enum that indicates the size of a thumbnail
 */
public enum ThumbSize {

    /**
     * Thumbnail sizes that callers can pass to loadThumbnail.
     */
    LARGE, MINI
}
