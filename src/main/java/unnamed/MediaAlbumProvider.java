/*
 * Builds the device's album list from MediaStore. Each queryAlbums call scans every external item
 * of one type, newest first, and groups the rows into Album objects by bucket ID. loadAlbums takes
 * the photo albums and, unless photosOnly is set, merges the video albums into them. Nothing is
 * cached: each getAlbums call re-runs the queries and replaces the albums field.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zaldaro.mediagalery.content.Content;
import com.zaldaro.mediagalery.content.PhotoContent;
import com.zaldaro.mediagalery.content.VideoContent;

import java.util.ArrayList;
import java.util.List;

public class MediaAlbumProvider extends AlbumProvider {

    List<Album> albums;
    Context context;
    /**
     * When false, videos are queried and merged; when true, only photo albums are returned.
     */
    boolean photosOnly = false;

    public MediaAlbumProvider(Context context, boolean includeMovies) {
        this.context = context;
        this.photosOnly = includeMovies;
    }

    @Override
    public List<? extends Album> getAlbums() {
        return loadAlbums();
    }

    /**
     * Photo albums keep their query order. A video bucket not yet listed is appended, while one
     * already present has its videos appended after that album's photos, matched through
     * Album.equals on bucket ID. Example: photos in A and B and videos in B and C give A, then B
     * with photos before videos, then C.
     */
    private List<? extends Album> loadAlbums() {

        List<Album> photos = queryAlbums(Content.ContentType.PHOTO);
        albums = new ArrayList<>();
        albums.addAll(photos);
        if (!photosOnly) {
            List<Album> movies = queryAlbums(Content.ContentType.VIDEO);
            for (Album tmp : movies) {
                if (!albums.contains(tmp)) {
                    albums.add(tmp);
                } else {
                    albums.get(albums.indexOf(tmp)).contents.addAll(tmp.contents);
                }
            }
        }
        return albums;

    }

    /**
     * Unlike Album.loadContents, no selection is applied. Every item of the type is read in one
     * pass, and Album contents are filled directly without calling loadContents.
     */
    private List<Album> queryAlbums(Content.ContentType contentType) {

        Uri baseUri = null;
        String DATE_TAKEN = null;
        String BUCKET_ID = null;
        String BUCKET_DISPLAY_NAME = null;
        String DATA = null;
        String ID = null;

        switch (contentType) {
            case PHOTO: {
                baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                DATE_TAKEN = MediaStore.Images.ImageColumns.DATE_ADDED;
                DATA = MediaStore.Images.Media.DATA;
                BUCKET_DISPLAY_NAME = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
                BUCKET_ID = MediaStore.Images.ImageColumns.BUCKET_ID;
                ID = MediaStore.Images.ImageColumns._ID;
            }
            break;
            case VIDEO: {
                baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                DATE_TAKEN = MediaStore.Video.VideoColumns.DATE_ADDED;
                DATA = MediaStore.Video.Media.DATA;
                BUCKET_DISPLAY_NAME = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME;
                BUCKET_ID = MediaStore.Video.VideoColumns.BUCKET_ID;
                ID = MediaStore.Video.VideoColumns._ID;
            }
            break;
        }

        String[] projection = null;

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
        Cursor cur = context.getContentResolver().query(baseUri, projection, null, null, orderBy);
        // Holds bucket IDs at the same positions as queriedAlbums, so indexOf on it finds the
        // album to extend.
        List<String> albumsNames = new ArrayList<>();
        List<Album> queriedAlbums = new ArrayList<>();
        if (cur != null) {
            // Rows arrive newest first, so albums appear in the order of their newest item and
            // each album's contents stay newest first.
            while (cur.moveToNext()) {
                Long Id = cur.getLong(cur.getColumnIndex(ID));
                String bucketID = cur.getString(cur.getColumnIndex(BUCKET_ID));
                String album = cur.getString(cur.getColumnIndex(BUCKET_DISPLAY_NAME));
                String data = cur.getString(cur.getColumnIndex(DATA));

                Content curContent = null;

                if (contentType.equals(Content.ContentType.PHOTO)) {
                    curContent = new PhotoContent();
                } else if (contentType.equals(Content.ContentType.VIDEO)) {
                    curContent = new VideoContent();
                }

                curContent.bucketId = bucketID;
                curContent.type = contentType;
                curContent.id = Id;
                curContent.data = data;

                // Only video rows carry DURATION, which was added to the projection above.
                if (contentType.equals(Content.ContentType.VIDEO)) {
                    Long duration = cur.getLong(cur.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                    ((VideoContent) curContent).duration = duration;
                }
                Album ourAlbum = null;
                if (!albumsNames.contains(bucketID)) {
                    ourAlbum = new Album(context);
                    ourAlbum.setBucketId(bucketID);
                    // The name comes from the first row seen for the bucket.
                    ourAlbum.setName(album);
                    queriedAlbums.add(ourAlbum);
                    albumsNames.add(ourAlbum.getBucketId());
                } else {
                    ourAlbum = queriedAlbums.get(albumsNames.indexOf(bucketID));
                }
                ourAlbum.contents.add(curContent);

            }
            // A null cursor leaves the list empty.
            cur.close();
        }


        return queriedAlbums;
    }

}
