package com.zaldaro.crop.eu.janmuller.android.simplecropimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.zaldaro.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.AnalyticsHelper;
import unnamed.ImageUtil;
import unnamed.RotateBitmap;

/**
 * Crops the image file named by the "image-path" extra: the user moves and resizes the crop
 * rectangle, Save writes the cropped image over that file and returns RESULT_OK with the same
 * "image-path". Without a path, or when the file cannot be decoded, the screen closes with
 * RESULT_CANCELED.
 */
public class CropImageActivity extends MonitoredActivity {

    public static final String IMAGE_PATH = "image-path";
    private static final int IMAGE_MAX_SIZE = 1024;

    private final Handler handler = new Handler();
    private String imagePath;
    private Bitmap bitmap;
    private CropImageView imageView;
    private HighlightView crop;
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        Bundle extras = getIntent().getExtras();
        imagePath = extras != null ? extras.getString(IMAGE_PATH) : null;
        bitmap = imagePath != null ? decodeBitmap(imagePath) : null;
        if (bitmap == null) {
            AnalyticsHelper.logError("CropImage", "no image to crop: " + imagePath);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        imageView = (CropImageView) findViewById(R.id.crop_image_view);
        imageView.setImageRotateBitmap(new RotateBitmap(bitmap));

        // the crop starts as the middle four fifths of the image
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        RectF cropRect = new RectF(width / 10F, height / 10F, width * 9F / 10F, height * 9F / 10F);
        crop = new HighlightView(new Rect(0, 0, width, height), cropRect,
                getResources().getColor(R.color.crop_outline));
        imageView.setHighlightView(crop);

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });
    }

    /**
     * Decodes the file, halving its size until the longer side is at most IMAGE_MAX_SIZE; null
     * when it cannot be opened or decoded.
     */
    private Bitmap decodeBitmap(String path) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            BitmapFactory.Options bounds = ImageUtil.newDecodeOptions();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, bounds);
            ImageUtil.closeQuietly(in);

            int scale = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / scale > IMAGE_MAX_SIZE)
                scale *= 2;
            BitmapFactory.Options options = ImageUtil.newDecodeOptions();
            options.inSampleSize = scale;
            in = new FileInputStream(path);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            AnalyticsHelper.logError("CropImage", "cannot read " + path, e);
            return null;
        } finally {
            ImageUtil.closeQuietly(in);
        }
    }

    private void onSaveClicked() {
        if (saving)
            return;
        saving = true;

        Rect r = crop.getCropRect();
        final Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());

        ImageUtil.runWithProgress(this, null, getString(R.string.crop_saving), new Runnable() {
            public void run() {
                saveOutput(cropped);
            }
        }, handler);
    }

    /**
     * Runs on the background thread; the result is set and the screen closed on the UI thread.
     */
    private void saveOutput(Bitmap cropped) {
        FileOutputStream out = null;
        boolean saved = false;
        try {
            out = new FileOutputStream(imagePath);
            saved = cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            AnalyticsHelper.logError("CropImage", "cannot save " + imagePath, e);
        } finally {
            ImageUtil.closeQuietly(out);
        }

        final boolean ok = saved;
        handler.post(new Runnable() {
            public void run() {
                if (ok)
                    setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, imagePath));
                else
                    setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
