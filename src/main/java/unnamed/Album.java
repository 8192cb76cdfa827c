/*
 * Represents one MediaStore bucket and the photo and video items in it. The contents list is
 * filled either directly, as MediaAlbumProvider does, or by loadContents, which re-queries
 * MediaStore for this bucket alone. getFirstContent, getThumbnail and the counters read that list.
 * Equality and hashing use the bucket ID alone, so a photo album and a video album from the same
 * bucket match each other.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.zaldaro.mediagalery.content.Content;
import com.zaldaro.mediagalery.content.PhotoContent;
import com.zaldaro.mediagalery.content.VideoContent;

import java.util.ArrayList;
import java.util.List;

public class Album {

    protected String bucketId;
    protected String name;
    protected Context context;
    /**
     * Public and mutable. loadContents clears and refills it in place, so references held
     * elsewhere see the new items.
     */
    public List<Content> contents = new ArrayList<Content>();

    public Album(Context context) {
        this.context = context;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Photos come first, then videos, and each block is sorted newest first by DATE_ADDED, so the
     * two types are not interleaved. Photos added at times 5 and 3 and a video at 4 give the order
     * 5, 3, 4.
     */
    public List<Content> loadContents() {
        contents.clear();
        List<Content> photos = queryContents(Content.ContentType.PHOTO);
        List<Content> videos = queryContents(Content.ContentType.VIDEO);

        photos.addAll(videos);
        contents.addAll(photos);

        return contents;
    }

    /**
     * Needs at least one item in contents; on an empty list get(0) throws
     * IndexOutOfBoundsException.
     */
    public Content getFirstContent() {

        return contents.get(0);

    }

    public Bitmap getThumbnail(Context context) {

        return getFirstContent().loadThumbnail(context);

    }

    public int countContents(Content.ContentType type) {
        int count = 0;
        for (Content cur : contents) {
            // Compares the type stored on each item, not its class.
            if (cur.type.equals(type))
                count++;
        }
        return count;
    }

    public int getContentCount() {
        return contents.size();
    }

    /**
     * Only bucketId decides equality; name and contents are ignored.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o instanceof Album) {
            Album album = (Album) o;
            result = this.bucketId.equals(album.bucketId);
        } else {
            result = super.equals(o);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals compares, so the two stay consistent.
        return bucketId.hashCode();
    }

    @Override
    public String toString() {
        return "Album{" +
                "bucketId ='" + bucketId + '\'' +
                ", name ='" + name + '\'' +
                ", contents =" + contents +
                '}';
    }


    /**
     * Runs one MediaStore query for a single content type, restricted to this album's bucket, and
     * builds one PhotoContent or VideoContent per row.
     */
    private List<Content> queryContents(Content.ContentType contentType) {

        List<Content> imagesList = new ArrayList<Content>();

        Uri baseUri = null;
        String DATE_TAKEN = null;
        String BUCKET_ID = null;
        String BUCKET_DISPLAY_NAME = null;
        String DATA = null;
        String ID = null;

        switch (contentType) {
            case PHOTO: {
                baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                BUCKET_DISPLAY_NAME = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
                DATE_TAKEN = MediaStore.Images.ImageColumns.DATE_ADDED;
                DATA = MediaStore.Images.ImageColumns.DATA;
                BUCKET_ID = MediaStore.Images.ImageColumns.BUCKET_ID;
                ID = MediaStore.Images.ImageColumns._ID;
            }
            break;
            case VIDEO: {
                baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                BUCKET_DISPLAY_NAME = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME;
                DATE_TAKEN = MediaStore.Video.VideoColumns.DATE_ADDED;
                DATA = MediaStore.Video.VideoColumns.DATA;
                BUCKET_ID = MediaStore.Video.VideoColumns.BUCKET_ID;
                ID = MediaStore.Video.VideoColumns._ID;
            }
            break;
        }

        String[] projection = null;

        // Video rows also request DURATION, which is read into VideoContent below.
        if (contentType.equals(Content.ContentType.PHOTO)) {
            projection = new String[]{
                    ID,
                    BUCKET_ID,
                    BUCKET_DISPLAY_NAME,
                    DATA};
        } else if (contentType.equals(Content.ContentType.VIDEO)) {
            projection = new String[]{
                    ID,
                    BUCKET_ID,
                    BUCKET_DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.DURATION,
                    DATA};
        }


        final String orderBy = DATE_TAKEN + " DESC";
        // The bucket ID is bound as a selection argument rather than written into the SQL text.
        String selection = BUCKET_ID + "=?";
        String[] selectionArgs = new String[]{String.valueOf(this.bucketId)};
        Cursor cur = context.getContentResolver().query(baseUri, projection, selection, selectionArgs, orderBy);
        // A null cursor yields an empty list.
        if (cur != null) {
            while (cur.moveToNext()) {

                Long Id = cur.getLong(cur.getColumnIndex(ID));
                String bucketId = cur.getString(cur.getColumnIndex(BUCKET_ID));
                String data = cur.getString(cur.getColumnIndex(DATA));

                Content curContent = null;

                if (contentType.equals(Content.ContentType.PHOTO)) {
                    curContent = new PhotoContent();
                } else if (contentType.equals(Content.ContentType.VIDEO)) {
                    curContent = new VideoContent();
                }

                curContent.bucketId = bucketId;
                curContent.type = contentType;
                curContent.id = Id;
                curContent.data = data;

                if (contentType.equals(Content.ContentType.VIDEO)) {
                    Long duration = cur.getLong(cur.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                    ((VideoContent) curContent).duration = duration;
                }

                imagesList.add(curContent);

            }
            cur.close();
        }

        return imagesList;
    }

}
