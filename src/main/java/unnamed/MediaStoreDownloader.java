/*
 * Queues a download like the API 11 path, targeting DemoClips/name on external storage. Before
 * queuing, it writes a video row for that path into MediaStore and broadcasts a scan request for
 * it. It sets no notification visibility or media-scanner flag on the request.
 */
package unnamed;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;

public class MediaStoreDownloader {

    /**
     * Like HoneycombDownloader.enqueue, but it also inserts a MediaStore video row for the target
     * path before the download is queued.
     */
    public static void enqueueMediaDownload(Context context, String url, String name, String title, String description) {

        // On API levels below 14, a leading "https" is replaced by "http" and the rest of the URL
        // is kept.
        if (Build.VERSION.SDK_INT < 14 && url.startsWith("https")) {
            url = "http" + url.substring(5);
        }
        final Request request = new Request(Uri.parse(url));

        String pathname = StorageDirs.getExternalDir().getAbsolutePath() + File.separator + "DemoClips";
        File f = new File(pathname);
        if (!f.exists()) {
            f.mkdirs();
        }
        pathname += File.separator + name;
        final Uri videoUri = Uri.fromFile(new File(pathname));
        request.setDestinationUri(videoUri);

        if (title != null) {
            request.setTitle(title);
        }
        if (description != null) {
            request.setDescription(description);
        }

        // The row uses the same pathname the download will write to. Its MIME type is fixed at
        // video/mp4, and a null title becomes "video".
        ContentValues content = new ContentValues();
        content.put(MediaStore.Video.Media.TITLE, title == null ? "video" : title);
        content.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        content.put(MediaStore.Video.Media.ALBUM, "DemoClips");
        content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        content.put(MediaStore.Video.Media.DESCRIPTION, description);
        content.put(MediaStore.Video.Media.DATA, pathname);
        Uri uri = context.getContentResolver().insert( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
        // The broadcast carries the content URI returned by insert, not a file URI, and it is sent
        // before the download is queued.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

        final DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }

}
