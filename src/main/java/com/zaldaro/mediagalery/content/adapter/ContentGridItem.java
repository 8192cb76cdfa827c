/*
 * Each setContent cancels the running thumbnail task, clears the image, sets the marks and starts
 * a new task. A finished task fills the image only if the cell still shows the content it loaded
 * for, so a recycled cell never takes a late thumbnail.
 */
package com.zaldaro.mediagalery.content.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zaldaro.R;
import com.zaldaro.mediagalery.content.Content;
import com.zaldaro.mediagalery.utils.SquareImageView;

/**
 * A grid cell showing one photo or video thumbnail, a video mark and the selection mark. The
 * thumbnail is loaded in the background.
 */
public class ContentGridItem extends FrameLayout {

    public Content content;
    private SquareImageView thumbnailImage;
    private View selectionMark;
    private View videoMark;
    /**
     * At most one thumbnail task runs per cell; it is cancelled on rebinding and on detach.
     */
    private ThumbnailLoadTask loadTask;

    public ContentGridItem(Context context) {
        super(context);
    }

    public ContentGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views exist only after inflation, so setContent must not be called before
        // then.
        thumbnailImage = (SquareImageView) findViewById(R.id.content_thumbnail_image_view);
        selectionMark = findViewById(R.id.selection_mark);
        videoMark = findViewById(R.id.video_mark);
    }

    public void setContent(Content content) {
        if (loadTask != null)
            loadTask.cancel(true);

        this.content = content;
        thumbnailImage.setImageBitmap(null);
        videoMark.setVisibility(content.type == Content.ContentType.VIDEO ? VISIBLE : GONE);
        updateSelectionState();

        loadTask = new ThumbnailLoadTask(content);
        loadTask.execute();
    }

    /**
     * Reads content.selected and can be called alone when a selection changes; setContent must
     * have run first.
     */
    public void updateSelectionState() {
        selectionMark.setVisibility(content.selected ? VISIBLE : GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (loadTask != null)
            loadTask.cancel(true);
    }

    class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Compared by reference with the cell's current content when the task finishes.
         */
        final Content loading;

        ThumbnailLoadTask(Content loading) {
            this.loading = loading;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs on a background thread.
            return loading.loadThumbnail(getContext());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // the cell may have been rebound to other content meanwhile
            if (loading == content)
                thumbnailImage.setImageBitmap(bitmap);
        }
    }
}
