package org.obdarix.photopicker;

import java.io.Serializable;

/**
 * Serializable photo record of an album: a thumbnail URL for the grid and the full-size URL that
 * is handed back when the photo is picked.
 */
public class Photo implements Serializable {

    private String thumbnailUrl;
    private String fullUrl;

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
    public String getFullUrl() {
        return fullUrl;
    }
    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }
}
