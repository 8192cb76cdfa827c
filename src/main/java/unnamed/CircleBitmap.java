/*
 * Draws a bitmap clipped to an ellipse that fills the drawable's bounds, with a 2-pixel white
 * outline. Both drawable classes delegate every operation to one CircleBitmap helper, which keeps
 * its own ARGB_8888 copy of the source. Each bounds change rebuilds the fill shader from that copy
 * scaled to the new size, so the image maps one-to-one onto the bounds. Before the first bounds
 * change, both ovals are drawn into empty rectangles. Alpha and color-filter changes go to both
 * paints.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleBitmap {

    public static class CircleDrawable extends Drawable {

        private final CircleBitmap helper;

        public CircleDrawable(Bitmap bitmap) {
            this.helper = new CircleBitmap(bitmap);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            helper.updateBounds(bounds);
        }

        @Override
        public void draw(Canvas canvas) {
            helper.drawCircle(canvas);
        }

        @Override
        public int getOpacity() {
            return helper.getOpacity();
        }

        @Override
        public void setAlpha(int alpha) {
            helper.applyAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            helper.applyColorFilter(cf);
        }
    }

    /**
     * Works like CircleDrawable, but inherits the reference counting of
     * ImageCache.RecyclingDrawable. That superclass holds the original bitmap, while the helper
     * draws from its own copy.
     */
    public static class RecyclingCircleDrawable extends ImageCache.RecyclingDrawable {

        private final CircleBitmap helper;

        public RecyclingCircleDrawable(Bitmap bitmap) {
            super(bitmap);
            this.helper = new CircleBitmap(bitmap);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            helper.updateBounds(bounds);
        }

        @Override
        public void draw(Canvas canvas) {
            helper.drawCircle(canvas);
            // After each draw, the fill paint's color becomes white with its current alpha kept,
            // e.g. alpha 0x80 gives 0x80FFFFFF.
            helper.fillPaint.setColor((helper.fillPaint.getAlpha() << 24) | 0x00FFFFFF);
        }

        @Override
        public int getOpacity() {
            return helper.getOpacity();
        }

        @Override
        public void setAlpha(int alpha) {
            helper.applyAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            helper.applyColorFilter(cf);
        }

    }

    private final RectF contentRect = new RectF();
    private final RectF strokeRect = new RectF();
    private final Paint fillPaint = new Paint();
    private final Paint strokePaint = new Paint();
    private final Bitmap sourceBitmap;
    private BitmapShader shader;

    CircleBitmap(Bitmap bitmap) {
        // The copy is immutable and separate from the caller's bitmap, so drawing does not depend
        // on that bitmap later.
        this.sourceBitmap = bitmap.copy( Bitmap.Config.ARGB_8888, false);
        this.fillPaint.setAntiAlias(true);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setColor(0xFFFFFFFF);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setStrokeWidth(2.0f);
    }

    private void drawCircle(Canvas canvas) {
        canvas.drawOval(this.contentRect, this.fillPaint);
        canvas.drawOval(this.strokeRect, this.strokePaint);
    }

    private void updateBounds(Rect bounds) {
        this.contentRect.set(0.0f, 0.0f, bounds.width(), bounds.height());
        // Inset by one pixel, half the 2-pixel stroke width, so the centered outline stays inside
        // the bounds instead of being cut off at the edges.
        this.strokeRect.set(1.0f, 1.0f, bounds.width() - 1, bounds.height() - 1);
        // A new scaled bitmap is made on every bounds change; CLAMP only affects the edges,
        // because the shader image already matches the bounds.
        this.shader = new BitmapShader(Bitmap.createScaledBitmap(this.sourceBitmap, bounds.width(), bounds.height(), true), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.fillPaint.setShader(this.shader);
    }

    private void applyColorFilter(ColorFilter cf) {
        fillPaint.setColorFilter(cf);
        strokePaint.setColorFilter(cf);
    }

    private void applyAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        strokePaint.setAlpha(alpha);
    }

    private int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
