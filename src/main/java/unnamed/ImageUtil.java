/*
 * Static bitmap and UI helpers. scaleAndCrop fits an image into a target size, and rotateBitmap
 * and getDisplayRotation deal with orientation. runWithProgress runs a task on a new thread behind
 * a modal progress dialog. BackgroundJob ties that dialog to the MonitoredActivity lifecycle: it
 * hides the dialog while the activity is stopped and dismisses it when the task ends or the
 * activity is destroyed.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Surface;

import com.zaldaro.crop.eu.janmuller.android.simplecropimage.MonitoredActivity;

import java.io.Closeable;

public class ImageUtil {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "db.Util";

    private ImageUtil() {
    }

    /**
     * Returns a bitmap of exactly the target size and never recycles orig. When cropping is
     * allowed and orig is smaller than the target on either side, orig is drawn unscaled and
     * centered. Otherwise it is scaled to cover the target and then center-cropped.
     */
    public static Bitmap scaleAndCrop(Matrix scaleMatrix, Bitmap orig, int targetWidthInPx, int targetHeightInPx, boolean noCrop) {

        int deltaX = orig.getWidth() - targetWidthInPx;
        int deltaY = orig.getHeight() - targetHeightInPx;
        Bitmap cropedBitmap;
        // Example: orig 100x300 into 200x200 gives deltaX -100 and deltaY 100, so source is
        // (0,50)-(100,250) and dest is (50,0)-(150,200). The uncovered side strips keep the new
        // bitmap's initial pixels.
        if (!noCrop && (deltaX < 0 || deltaY < 0)) {
            cropedBitmap = Bitmap.createBitmap(targetWidthInPx, targetHeightInPx, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(cropedBitmap);

            int left = Math.max(0, deltaX / 2);
            int top = Math.max(0, deltaY / 2);
            int right = left + Math.min(targetWidthInPx, orig.getWidth());
            int bottom = top + Math.min(targetHeightInPx, orig.getHeight());
            Rect source = new Rect(left, top, right, bottom);
            left = (targetWidthInPx - source.width()) / 2;
            top = (targetHeightInPx - source.height()) / 2;
            right = targetWidthInPx - left;
            bottom = targetHeightInPx - top;
            Rect dest = new Rect(left, top, right, bottom);

            canvas.drawBitmap(orig, source, dest, null);
        } else {
            float width = orig.getWidth();
            float height = orig.getHeight();
            float origRatio = width / height;
            float targetRatio = (float) targetWidthInPx / targetHeightInPx;
            Bitmap tmpBitmap;


            // Scales so that the relatively shorter side matches the target, letting the other
            // side overflow to be trimmed below. When scaling applies, scaleMatrix must be
            // non-null, and setScale changes the caller's matrix.
            if (origRatio > targetRatio) {
                // orig is wider
                float scale = targetHeightInPx / height;
                // Factors from 0.9 through 1.0 skip the resample and crop orig directly, so a
                // slightly larger image is trimmed rather than shrunk.
                if (scale < 0.9F || scale > 1.0F) {
                    scaleMatrix.setScale(scale, scale);
                } else {
                    scaleMatrix = null;
                }
            } else {
                // orig is higher
                float scale = targetWidthInPx / width;
                if (scale < 0.9F || scale > 1.0F) {
                    scaleMatrix.setScale(scale, scale);
                } else {
                    scaleMatrix = null;
                }
            }

            if (scaleMatrix != null) {
                tmpBitmap = Bitmap.createBitmap(orig, 0, 0, orig.getWidth(), orig.getHeight(), scaleMatrix, true);
            } else {
                tmpBitmap = orig;
            }


            // topAdd is the x offset and bottomAdd the y offset of the centered crop. Example:
            // 400x200 into 100x100 scales by 0.5 to 200x100, giving topAdd 50 and bottomAdd 0.
            int topAdd = Math.max(0, tmpBitmap.getWidth() - targetWidthInPx) / 2;
            int bottomAdd = Math.max(0, tmpBitmap.getHeight() - targetHeightInPx) / 2;
            cropedBitmap = Bitmap.createBitmap(tmpBitmap
                    , topAdd
                    , bottomAdd
                    , targetWidthInPx
                    , targetHeightInPx);
            // Only an intermediate bitmap made above is recycled; orig stays owned by the caller.
            if (tmpBitmap != orig) {
                tmpBitmap.recycle();
            }
        }

        return cropedBitmap;
    }


    /**
     * closes quietly the closable object (does nothing for null objects); any exceptions are hidden
     */
    public static void closeQuietly(Closeable closable) {
        try {
            if (closable != null) {
                closable.close();
            }
        } catch (Throwable t) {
            // ignore on purpose
        }
    }

    /**
     * The dialog is indeterminate and not cancelable. The calling thread returns at once while
     * task runs on a new thread.
     */
    public static void runWithProgress(MonitoredActivity activity, String title, String message, Runnable task,
                                       Handler handler) {
        ProgressDialog progressDialog = ProgressDialog.show(activity, title, message, true, false);
        new Thread(new BackgroundJob(activity, task, progressDialog, handler)).start();
    }

    static class BackgroundJob extends MonitoredActivity.LifecycleAdapter implements Runnable {

        private final MonitoredActivity activity;
        private final ProgressDialog dialog;
        private final Runnable task;
        private final Handler handler;

        public BackgroundJob(MonitoredActivity activity, Runnable task,
                             ProgressDialog dialog, Handler handler) {
            this.activity = activity;
            this.dialog = dialog;
            this.task = task;
            // Registered before the thread starts, so stop and start events during the task hide
            // and re-show the dialog.
            this.activity.addLifecycleCallback(this);
            this.handler = handler;
        }

        @Override
        public void run() {
            // The finally posts the dismissal to handler even when task throws.
            try {
                task.run();
            } finally {
                handler.post(dismissRunnable);
            }
        }

        @Override
        public void onActivityDestroyed(MonitoredActivity activity) {
            dismissRunnable.run();
            handler.removeCallbacks(dismissRunnable);
        }

        @Override
        public void onActivityStopped(MonitoredActivity activity) {
            dialog.hide();
        }

        @Override
        public void onActivityStarted(MonitoredActivity activity) {
            dialog.show();
        }

        /**
         * Field initializers run before the constructor body, so this is set before the job is
         * registered or started. It also unregisters the job, and it calls dismiss only while the
         * dialog still has a window.
         */
        private final Runnable dismissRunnable = new Runnable() {
            public void run() {
                activity.removeLifecycleCallback(BackgroundJob.this);
                if (dialog.getWindow() != null) {
                    dialog.dismiss();
                }
            }
        };

    }

    public static BitmapFactory.Options newDecodeOptions() {
        return new BitmapFactory.Options();
    }


    /**
     * Builds the result with createBitmap and filtering on; source is not recycled.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Any rotation value other than the four Surface constants falls through to 0 degrees.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }


}
