/*
 * Shows one filter entry: bind looks up the picture, progress bar and name views, sets the label,
 * then starts a FilterItemViewApplyer that runs the entry's filter on its thumbnail in the
 * background. While the task runs, the picture is plain white and the progress bar is visible.
 * When it finishes, the filtered thumbnail replaces the white picture and the bar is hidden.
 */
package com.zaldaro.slidefilters.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldaro.R;

import unnamed.AlbumPreview;
import unnamed.ImageFilter;

public class FilterItemView extends RelativeLayout {
    private ImageView pictureView;
    private ProgressBar progressBar;
    private TextView nameView;
    public AlbumPreview filterItem;


    public FilterItemView(Context context) {
        super(context);
    }

    public FilterItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called after the layout has been inflated, because the child lookups need its views.
     * Each call starts a new background task, so binding twice filters the thumbnail twice.
     */
    public void bind(AlbumPreview context) {
        filterItem = context;
        pictureView = (ImageView) findViewById(R.id.picture);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        nameView = (TextView) findViewById(R.id.filter_name);
        nameView.setText(context.label);
        FilterItemViewApplyer task = new FilterItemViewApplyer(context.source);
        task.execute(new Bitmap[]{context.thumbnail});
    }

    public class FilterItemViewApplyer extends FilterApplyer {

        public FilterItemViewApplyer(ImageFilter filter) {
            super(filter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pictureView.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Bitmap) o);
        }

        protected void showResult(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            pictureView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);
        }
    }
}
