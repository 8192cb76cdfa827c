/*
 * Lets the user preview image filters on one picture and save the chosen result. onCreate reads
 * the file at the path of the intent's data URI, decodes it at reduced size, shows it, and adds
 * one FilterItemView per filter to filterContainer; each item renders its filter on a smaller
 * thumbnail. Tapping an item runs that filter on originalBitmap in a background FilterTask, and
 * the result becomes filteredBitmap and replaces the big picture. Accept writes filteredBitmap to
 * a new file in the output folder and returns its URI as the result data, while cancel returns
 * RESULT_CANCELED.
 */
package com.zaldaro.slidefilters.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldaro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.AlbumPreview;
import unnamed.AnalyticsHelper;
import unnamed.AquaFilter;
import unnamed.CacheFileLocator;
import unnamed.ContrastFilter;
import unnamed.EmbossFilter;
import unnamed.FilterContext;
import unnamed.GreyFilter;
import unnamed.ImageFilter;
import unnamed.InverseFilter;
import unnamed.MediaFileLocator;
import unnamed.NoiseFilter;
import unnamed.OriginalFilter;

public class FilterActivity extends Activity {

    /**
     * This is the input of every filter run, so filters never stack: each tap filters this same
     * bitmap, not the previous result.
     */
    private Bitmap originalBitmap;
    /**
     * Accept saves this bitmap. It starts as originalBitmap, so accepting before any filter task
     * has finished saves the unfiltered image.
     */
    private Bitmap filteredBitmap;

    private ImageView imageView;
    private ProgressBar progressBar;
    private LinearLayout filterContainer;
    private FilterContext filterContext = new FilterContext();
    private List<AlbumPreview> filters;
    private Uri sourceUri;
    private static final String IMG_PREFIX = "IMG_";
    private static final String JPG_SUFFIX = ".jpg";
    private static final String FOLDER_NAME = "Zaldaro";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters);

        ((TextView)findViewById(R.id.bar_title)).setText("Add Filter");
        sourceUri = getIntent().getData();
        originalBitmap = loadOriginalBitmap();
        filteredBitmap = originalBitmap;
        // cancel button
        ((ImageView)findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // accept button
        ((ImageView)findViewById(R.id.accept_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK is set first and then replaced, either by RESULT_OK with the file URI
                // on success or by RESULT_CANCELED on an IOException. finish runs in every case.
                setResult(RESULT_OK);
                try {
                    File outputFile = createOutputFile();
                    FileOutputStream out = new FileOutputStream(outputFile);
                    try {
                        filteredBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    } finally {
                        out.close();
                    }
                    Intent data = new Intent();
                    data.setData(Uri.fromFile(outputFile));
                    setResult(RESULT_OK, data);
                } catch (IOException e) {
                    e.printStackTrace();setResult(RESULT_CANCELED);
                } finally {
                    finish();
                }
            }
        });

        imageView = (ImageView) findViewById(R.id.big_picture);
        imageView.setImageBitmap(originalBitmap);
        filterContainer = (LinearLayout) findViewById(R.id.linear_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        addFilterViews();
    }

    /**
     * buildFilters must run before the loop because it creates the filters list. The cast needs
     * filter_item's root view to be a FilterItemView. Each item is inflated with attachToRoot
     * false and then added explicitly.
     */
    private void addFilterViews() {
        buildFilters();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One item view per filter; clicking an item applies its filter to the big picture.
        for (final AlbumPreview preview:filters) {

            FilterItemView view = (FilterItemView) inflater.inflate(R.layout.filter_item, filterContainer, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyFilter(preview.source);
                }
            });
            view.bind(preview);

            filterContainer.addView(view);
        }
    }

    /**
     * Both loaders decode the same file. The 400 and 100 are lower bounds for the short side of
     * the decoded image, not exact sizes.
     */
    private Bitmap loadOriginalBitmap() {
        return decodeSampledBitmap(sourceUri, 400);
    }

    private Bitmap loadThumbnail() {
        return decodeSampledBitmap(sourceUri, 100);
    }

    /**
     * Any exception, such as a missing file, is printed and swallowed and leaves res null, so
     * callers and the views they feed may get null.
     */
    private Bitmap decodeSampledBitmap(Uri uri, int targetDim) {
        Bitmap res = null;
        try {

            // first pass reads only the bounds to pick a power-of-two sample size
            File file = new File(uri.getPath());
            FileInputStream stream = new FileInputStream(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeStream(stream, null, options);
            } finally {
                stream.close();
            }

            // The shorter side drives the scale, so the decoded short side stays at or above
            // targetDim.
            int originalDim = Math.min(options.outWidth, options.outHeight);

            int scale = 1;
            // Take a 1600 x 1200 image and target 400: 1200 halves to 600 with scale 2, then 300
            // is below 400, so scale stays 2 and the bitmap decodes near 800 x 600. With target
            // 100 the same image halves to 600, 300 and 150, giving scale 8 and about 200 x 150.
            while (originalDim / 2 >= targetDim && originalDim / 2 >= targetDim) {
                originalDim /= 2;
                scale *= 2;
            }

            file = new File(uri.getPath());
            stream = new FileInputStream(file);
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scale;
            try {
                res = BitmapFactory.decodeStream(stream, null, options2);
            } finally {
                stream.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Rebuilds the list from scratch in a fixed order. Each of the seven entries gets its own
     * thumbnail decode, and any of these may be null if decoding fails.
     */
    public void buildFilters() {

        filters = new ArrayList<AlbumPreview>();
        AlbumPreview f1 = new AlbumPreview();
        f1.thumbnail = loadThumbnail();
        f1.source = new OriginalFilter(filterContext);
        f1.label = "Original";
        f1.path = "tag";
        filters.add(f1);

        AlbumPreview f2 = new AlbumPreview();
        f2.thumbnail = loadThumbnail();
        f2.source = new AquaFilter(filterContext);
        f2.label = "Aqua";
        f2.path = "tag";
        filters.add(f2);

        AlbumPreview f3 = new AlbumPreview();
        f3.thumbnail = loadThumbnail();
        f3.source = new NoiseFilter(filterContext);
        f3.label = "Noise";
        f3.path = "tag";
        filters.add(f3);

        AlbumPreview f4 = new AlbumPreview();
        f4.thumbnail = loadThumbnail();
        f4.source = new GreyFilter(filterContext);
        f4.label = "Grey";
        f4.path = "tag";
        filters.add(f4);

        AlbumPreview f5 = new AlbumPreview();
        f5.thumbnail = loadThumbnail();
        f5.source = new ContrastFilter(filterContext);
        f5.label = "Contrast";
        f5.path = "tag";
        filters.add(f5);

        AlbumPreview f6 = new AlbumPreview();
        f6.thumbnail = loadThumbnail();
        f6.source = new EmbossFilter(filterContext);
        f6.label = "Emboss";
        f6.path = "tag";
        filters.add(f6);

        AlbumPreview f7 = new AlbumPreview();
        f7.thumbnail = loadThumbnail();
        f7.source = new InverseFilter(filterContext);
        f7.label = "Inverse";
        f7.path = "tag";
        filters.add(f7);
    }

    private void applyFilter(ImageFilter filter) {
        FilterTask task = new FilterTask(filter);
        // The Bitmap[] is passed as the varargs array itself, which FilterApplyer casts back to
        // Bitmap[]. A bare Bitmap would be wrapped in an Object[] and fail that cast.
        task.execute(new Bitmap[]{originalBitmap});
    }

    class FilterTask extends FilterApplyer {

        public FilterTask(ImageFilter filter) {
            super(filter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blanks the big picture and shows the spinner while the filter runs. showResult,
            // called from onPostExecute on the UI thread, undoes both.
            imageView.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Bitmap) o);
        }

        protected void showResult(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Whichever task finishes last sets both the displayed picture and the bitmap Accept
            // saves.
            filteredBitmap = bitmap;
            imageView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * createTempFile puts a unique number between the prefix and the suffix, so two saves in the
     * same second still get different files. A null directory makes it fall back to the default
     * temporary directory.
     */
    private File createOutputFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = IMG_PREFIX + timeStamp + "_";
        File result = File.createTempFile(imageFileName, JPG_SUFFIX, getOutputDirectory());
        return result;
    }


    private File getOutputDirectory() {
        File result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                ? new MediaFileLocator() : new CacheFileLocator()).getFileFor(FOLDER_NAME);
        if (result != null)
            if (!result.mkdirs() && !result.exists()){
                AnalyticsHelper.logVerbose("CameraSample", "failed to create directory");
                result = null;
            }
        return result;
    }
}
