/*
 * Starts the device camera for a photo or video with startActivityForResult, using request codes
 * the caller supplies. Afterwards it reports the captured file to the media scanner. The context
 * must be an Activity, and showPicker also needs it to be an AppCompatActivity implementing
 * PhotoVideoDialogFragment.Listener. A photo capture first creates a timestamped file in an album
 * directory from storageProvider and records its path in capturedPath. getCapturedUri later reads
 * that path, so it depends on a photo launch having set it.
 */
package com.zaldaro.camerapicker.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.AnalyticsHelper;
import unnamed.CacheFileLocator;
import unnamed.FileLocator;
import unnamed.MediaFileLocator;

public class CameraPicker {
    public static final String PHOTO_VIDEO_DIALOG_TAG = "PHOTO_VIDEO_DIALOG_FRAGMENT_TAG";
    private static final String ALBUM_DIR_NAME = "Zaldaro";
    private static final String PHOTO_FILE_PREFIX = "IMG_";
    private static final String PHOTO_FILE_SUFFIX = ".jpg";
    private static final String VIDEO_FILE_PREFIX = "MOVIE_";
    private static final String VIDEO_FILE_SUFFIX = ".mp4";
    public int photoRequestCode;
    public int videoRequestCode;
    private FileLocator storageProvider = null;
    private PhotoVideoDialogFragment dialogFragment;
    private String capturedPath;
    private Context context;

    public CameraPicker(Context context, int photoRequestCode, int videoRequestCode) {
        this.context = context;
        this.photoRequestCode = photoRequestCode;
        this.videoRequestCode = videoRequestCode;
        // Picks the storage locator by API level, once per picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            storageProvider = new MediaFileLocator();
        } else {
            storageProvider = new CacheFileLocator();
        }
    }

    public boolean hasCamera() {
        return this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public void showPicker() {
        // Both casts throw ClassCastException if the context is not an AppCompatActivity
        // implementing the Listener.
        this.dialogFragment = PhotoVideoDialogFragment.newInstance((PhotoVideoDialogFragment.Listener) this.context);
        this.dialogFragment.show(((AppCompatActivity) this.context).getSupportFragmentManager(), PHOTO_VIDEO_DIALOG_TAG);
    }

    public void takePhoto() {
        launchCapture(ContentType.PHOTO);
    }

    public void recordVideo() {
        launchCapture(ContentType.VIDEO);
    }

    public Uri getCapturedUri() {
        return scanCapturedFile();
    }

    /**
     * Only photos get a pre-created output file and EXTRA_OUTPUT. For video, capturedPath keeps
     * its previous value. If creating the photo file fails, capturedPath becomes null and the
     * camera is not launched.
     */
    private void launchCapture(ContentType contentType) {
        // -1 and null would remain only for an unmatched constant. Both ContentType values are
        // handled.
        int requestCode = -1;
        String action = null;
        switch (contentType) {
            case PHOTO:
                requestCode = photoRequestCode;
                action = MediaStore.ACTION_IMAGE_CAPTURE;
                break;
            case VIDEO:
                requestCode = videoRequestCode;
                action = MediaStore.ACTION_VIDEO_CAPTURE;
                break;
        }
        Intent intent = new Intent(action);
        if (contentType.equals(ContentType.PHOTO)) {
            try {
                File photoFile = createMediaFile(contentType);
                capturedPath = photoFile.getAbsolutePath();
                // Passing the file Uri as EXTRA_OUTPUT makes the camera app write the full image
                // to the file created here.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            } catch (IOException e) {
                e.printStackTrace();
                capturedPath = null;
                return;
            }
        }
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    private File createMediaFile(ContentType type) throws IOException {
        String prefix = null;
        String suffix = null;
        switch (type) {
            case PHOTO:
                prefix = PHOTO_FILE_PREFIX;
                suffix = PHOTO_FILE_SUFFIX;
                break;
            case VIDEO:
                prefix = VIDEO_FILE_PREFIX;
                suffix = VIDEO_FILE_SUFFIX;
                break;
        }
        // Names take the form prefix, date_time, underscore, then a random part from
        // createTempFile and the suffix, for example IMG_ followed by yyyyMMdd_HHmmss_, the random
        // part and .jpg.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFilePrefix = prefix + timeStamp + "_";
        // If getStorageDirectory returns null, createTempFile uses the default temporary-file
        // directory.
        return File.createTempFile(imageFilePrefix, suffix, getStorageDirectory());
    }

    private File getStorageDirectory() {
        File storageDir = storageProvider.getFileFor(ALBUM_DIR_NAME);
        // mkdirs also returns false when the directory already exists, so exists() separates that
        // case from a real failure, which yields null.
        if (null != storageDir && !storageDir.mkdirs()) {
            if (!storageDir.exists()) {
                AnalyticsHelper.logError("CameraPicker", "failed to create directory");
                storageDir = null;
            }
        }
        return storageDir;
    }

    private Uri scanCapturedFile() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // Requires capturedPath from an earlier successful photo launch; new File(null) throws
        // NullPointerException.
        File file = new File(capturedPath);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        // Asks the media scanner to index the file. The returned value is the plain file Uri, not
        // a content Uri.
        context.sendBroadcast(mediaScanIntent);
        return contentUri;
    }

    enum ContentType {
        PHOTO,
        VIDEO
    }
}
