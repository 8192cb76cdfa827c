/*
 * Saves images to the external DCIM/Camera folder or to the MediaStore, and has the media scanner
 * index the saved files. A view is rendered by drawing it into an ARGB_8888 bitmap of its current
 * width and height, so it must already be laid out with a nonzero size. File saves pass the path
 * to a GalleryScanner. It connects to the scanner, scans the file and disconnects when the scan
 * finishes, and if asked it then opens the gallery on the camera bucket. Save methods return a
 * file or content Uri, or null when writing fails.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageSaver {

    /**
     * GalleryScanner creates a Handler in its constructor, so this method must run on a thread
     * with a Looper, such as the UI thread.
     */
    public static Uri saveViewToPng(Context context, View view, String fileName) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        File storage = getCameraDirectory();
        try {
            String fullPath = storage.getAbsolutePath() + File.separator + fileName +  ".png";
            FileOutputStream out = new FileOutputStream(fullPath);
            BitmapConverter.convert(bitmap).compress(Bitmap.CompressFormat.PNG, 0x64, out);
            out.close();

            // The scanner must get its connection before connect is called, because the connected
            // callback uses that connection to start the scan.
            GalleryScanner mGalleryScanner = new GalleryScanner(context, fullPath);
            MediaScannerConnection mConnection = new MediaScannerConnection(context, mGalleryScanner);
            mGalleryScanner.setConnection(mConnection);
            mConnection.connect();

            return Uri.parse("file://" + fullPath);
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the bytes unchanged, so they must already be JPEG data to match the .jpg name. The
     * stream is closed even if the write throws.
     */
    public static Uri saveBytesAsJpeg(final Activity activity, byte[] bytes, String fileName, final boolean openGallery) {
        File storage = getCameraDirectory();
        try {
            final String fullPath = storage.getAbsolutePath() + File.separator + fileName +  ".jpg";
            FileOutputStream out = new FileOutputStream(fullPath);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // Scanner setup is posted to the UI thread because GalleryScanner's Handler needs a
            // Looper; this lets the method itself be called from a background thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GalleryScanner mGalleryScanner = new GalleryScanner(activity, fullPath);
                    mGalleryScanner.setOpenGallery(openGallery);

                    MediaScannerConnection mConnection;
                    mConnection = new MediaScannerConnection(activity, mGalleryScanner);
                    mGalleryScanner.setConnection(mConnection);
                    mConnection.connect();
                }
            });

            return Uri.parse("file://" + fullPath);
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return null;
    }

    public static File getCameraDirectory() {
        File storage = new File(StorageDirs.getExternalDir().getAbsolutePath() + File.separator + "DCIM" + File.separator + "Camera");
        storage.mkdirs();
        return storage;
    }

    /**
     * First inserts a MediaStore row with date, type, title and description to obtain a content
     * Uri, then writes the rendered view into it as quality-100 JPEG. Any IO failure returns null.
     */
    public static Uri insertViewIntoMediaStore(Context context, View view, String title, String description) {
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        view.draw(c);

        ContentValues cv = new ContentValues(4);
        cv.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cv.put(MediaStore.Images.Media.TITLE, title);
        cv.put(MediaStore.Images.Media.DESCRIPTION, description);

        ContentResolver cr = context.getContentResolver();
        Uri url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        try {
            OutputStream m1 = null;
            m1 = cr.openOutputStream(url);
            BitmapConverter.convert(bmp).compress(Bitmap.CompressFormat.JPEG, 100, m1);
            m1.close();
            Cursor c2 = cr.query(url, null, null, null, null);
            c2.moveToFirst();
            c2.close();
            return url;
        } catch (FileNotFoundException fileNotFoundException) {
        } catch (IOException ioException) {
        }
        return null;
    }

    /**
     * Scales the source to w by h with a filtering matrix (e.g. 800x600 to 96x96 uses factors 0.12
     * and 0.16). It then inserts a thumbnail row tied to origId and writes the scaled image as
     * JPEG. Returns the scaled bitmap, or null if the write fails.
     */
    private static final Bitmap createThumbnail(ContentResolver cr, Bitmap src, long origId, float w, float h, int kind) {
        Matrix matrix = new Matrix();

        matrix.setScale(w / src.getWidth(), h / src.getHeight());
        src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        ContentValues values = new ContentValues(4);
        values.put(MediaStore.Images.Thumbnails.KIND, kind);
        values.put(MediaStore.Images.Thumbnails.IMAGE_ID, (int) origId);
        values.put(MediaStore.Images.Thumbnails.HEIGHT, src.getHeight());
        values.put(MediaStore.Images.Thumbnails.WIDTH, src.getWidth());
        Uri url = cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values);
        try {
            OutputStream StreamOut = cr.openOutputStream(url);
            src.compress(Bitmap.CompressFormat.JPEG, 100, StreamOut);
            StreamOut.close();
        } catch (FileNotFoundException e) {
            src = null;
        } catch (IOException e) {
            src = null;
        }
        return src;
    }

    static class GalleryScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        public static final int MEDIA_TYPE_IMAGE = 1;
        /**
         * The same folder getCameraDirectory returns; its bucket id filters the gallery view
         * opened after a scan.
         */
        public static final String CAMERA_PATH = StorageDirs.getExternalDir().getAbsolutePath() + File.separator + "DCIM/Camera";
        public static final String BUCKET_ID = bucketIdOf(CAMERA_PATH);
        private boolean openGallery;
        final Handler handler;

        public GalleryScanner(Context context, String filePath) {
            this.handler = new Handler();
            this.filePath = filePath;
            this.context = context;
        }

        public void setOpenGallery(boolean value) {
            this.openGallery = value;
        }

        final Context context;
        final String filePath;
        MediaScannerConnection connection;

        public void setConnection(MediaScannerConnection mediaScannerConnection) {
            this.connection = mediaScannerConnection;
        }

        /**
         * The bucket id is the decimal string of the lowercased path's String hashCode.
         */
        public static String bucketIdOf(String picturesPath) {
            return String.valueOf(picturesPath.toLowerCase().hashCode());
        }

        @Override
        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner infer the type from the file extension.
            this.connection.scanFile(this.filePath, (String) null);
        }

        /**
         * Runs on the thread that constructed this scanner, through its Handler. It opens a view
         * of external images narrowed by the bucketId query parameter, with an extra marking
         * images as the media type.
         */
        private void showInGallery() {
            this.handler.post(new Runnable() {
                public void run() {
                    connection.disconnect();

                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            .buildUpon()
                            .appendQueryParameter("bucketId", BUCKET_ID)
                            .build();
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("mediaTypes", MEDIA_TYPE_IMAGE);
                    context.startActivity(intent);
                }
            });
        }

        @Override
        public void onScanCompleted(String s, Uri uri) {
            if (openGallery) {
                showInGallery();
            }
            // When the gallery is opened, this disconnect runs first and the posted task
            // disconnects again later.
            this.connection.disconnect();
        }
    }
}
