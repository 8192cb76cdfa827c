/*
 * A serializable holder for one album: its title, cover URL, photo count and photos. The count is
 * set separately and need not match the list's size. getPhotos returns the live list, so callers
 * add photos to it in place.
 */
package org.obdarix.photopicker;

import java.io.Serializable;
import java.util.ArrayList;

public class Album implements Serializable {

    private String title;
    private String coverUrl;
    private int photoCount;
    private ArrayList<Photo> photos = new ArrayList<Photo>();
    
    
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getCoverUrl() {
        return coverUrl;
    }
    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }
    public int getPhotoCount() { 
        return photoCount;
    }
    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }
    public ArrayList<Photo> getPhotos() {
        return photos;
    }
    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }
    
}
