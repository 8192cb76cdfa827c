/*
 * Grid adapter that shows each Slide as a square thumbnail sized from the grid's current width.
 * Item views are recycled through a holder kept in the view tag. Each bind reapplies the size, the
 * marks setting, the drag state and the adapter's editable flag.
 */
package com.zaldaro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.ui.ThumbnailProgress;

import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.obdarix.util.gui.DynamicGridViewBindable;
import org.obdarix.util.image.ThumbSize;

import unnamed.ClientRegistry;
import unnamed.DisplayHelper;
import unnamed.ImageCache;
import unnamed.Dimensions;

public class SlidesDynamicAdapter extends BaseDynamicGridAdapter {

    private final DynamicGridViewBindable gridView;
    private final ClientRegistry imageLoader;

    public SlidesDynamicAdapter(Context context, List<?> items, int columnCount, DynamicGridViewBindable dynamicGridViewBindable,
            boolean editable, ClientRegistry imageLoader) {
        super(context, items, columnCount);
        gridView = dynamicGridViewBindable;
        this.imageLoader = imageLoader;
        this.editable = editable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ThumbnailHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.slide_thumbnail, null);
            holder = new ThumbnailHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ThumbnailHolder) convertView.getTag();
        }

        holder.bindSlide((Slide) getItem(position));

        return convertView;
    }

    /**
     * Passed to every bound thumbnail and fixed for the adapter's lifetime.
     */
    private final boolean editable;

    class ThumbnailHolder {
        private ThumbnailProgress thumbnailView;

        private ThumbnailHolder(View v) {
            thumbnailView = (ThumbnailProgress) v.findViewById(R.id.thumb);
        }

        /**
         * Side length is the grid width divided by the grid_columns resource and is used for both
         * width and height; for example, 1080 px over 3 columns gives 360 x 360. Marks are enabled
         * only on screens wider than 800 px.
         */
        void bindSlide(Slide slide) {
            Dimensions screen = ImageCache.getScreenSize(getContext());
            thumbnailView.set_enable_marks(800 < screen.width );
            DisplayHelper.refresh(getContext());
            int columns = getContext().getResources().getInteger(R.integer.grid_columns);
            int width = gridView.getWidth() / columns;
            thumbnailView.setLayoutParams(new FrameLayout.LayoutParams(width, width));

            thumbnailView.set_slide(slide, gridView.isDragAllowed(), imageLoader, ThumbSize.MINI, editable);
        }
    }
}
