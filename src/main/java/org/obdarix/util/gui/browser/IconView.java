/*
 * Builds one browser row as a horizontal layout: an icon on the left and a single-line title on
 * the right. The icon comes from an image thumbnail, then a video thumbnail, and otherwise from
 * the given drawable resource. set_icon refills a recycled row. startMarquee and stopMarquee
 * switch the title between scrolling and end-ellipsis truncation.
 */
package org.obdarix.util.gui.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import unnamed.ThumbnailLoader;

public class IconView extends LinearLayout {
    private ImageView iconView;
    private TextView titleView;

    public IconView(Context context, int ressourceId, File file, String name) {
        super(context);

        this.setOrientation(HORIZONTAL);
        this.setPadding(3, 3, 3, 3);
        this.setGravity(Gravity.LEFT);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Weight 0 keeps the icon at its own size, while the title's weight 1 takes the remaining
        // width.
        addView(iconView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));

        titleView = new TextView(context);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setText(name);
        titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.gravity = Gravity.CENTER_VERTICAL;
        addView(titleView, params);

        loadThumbnail(context, file, ressourceId);
    }

    /**
     * A null result from the image lookup triggers the video lookup, and a null from both falls
     * back to the resource icon.
     */
    private void loadThumbnail(Context context, File file, int ressourceId) {
        String path = file.getAbsolutePath();

        Bitmap scaled = ThumbnailLoader.getImageThumbnail(context, path);
        if (scaled == null) {
            scaled = ThumbnailLoader.getVideoThumbnail(context, path);
        }

        if (scaled != null) {
            iconView.setImageBitmap(scaled);
        } else {
            iconView.setImageResource(ressourceId);
        }
    }

    public void startMarquee() {
        titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }

    public void stopMarquee() {
        titleView.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Changes only the text and icon of a recycled row; its current marquee setting stays as it
     * was.
     */
    public void set_icon(Context context, int ressourceId, File file, String name) {
        titleView.setText(name);
        loadThumbnail(context, file, ressourceId);
    }
}
