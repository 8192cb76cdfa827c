package com.zaldaro.crop.eu.janmuller.android.simplecropimage;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * The crop rectangle drawn over the image: it is kept in image coordinates, drawn through the
 * view's image matrix with the outside dimmed, and moved or resized by the touches
 * CropImageView hands on.
 */
public class HighlightView {

    public static final int GROW_NONE = 0;
    public static final int GROW_LEFT_EDGE = 1 << 1;
    public static final int GROW_RIGHT_EDGE = 1 << 2;
    public static final int GROW_TOP_EDGE = 1 << 3;
    public static final int GROW_BOTTOM_EDGE = 1 << 4;
    public static final int MOVE = 1 << 5;

    private static final float HYSTERESIS = 20F;
    private static final float MIN_SIZE = 25F;

    private final RectF imageRect;
    private final RectF cropRect;
    private Matrix matrix = new Matrix();
    private final Paint outlinePaint = new Paint();
    private final Paint outsidePaint = new Paint();

    public HighlightView(Rect imageRect, RectF cropRect, int outlineColor) {
        this.imageRect = new RectF(imageRect);
        this.cropRect = new RectF(cropRect);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3F);
        outlinePaint.setColor(outlineColor);
        outlinePaint.setAntiAlias(true);
        outsidePaint.setARGB(125, 50, 50, 50);
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = new Matrix(matrix);
    }

    /**
     * The crop rectangle in image pixels, rounded.
     */
    public Rect getCropRect() {
        return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
    }

    private RectF computeLayout() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        return r;
    }

    public void draw(Canvas canvas) {
        RectF drawRect = computeLayout();
        canvas.save();
        Path path = new Path();
        path.addRect(drawRect, Path.Direction.CW);
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        canvas.drawPaint(outsidePaint);
        canvas.restore();
        canvas.drawRect(drawRect, outlinePaint);
    }

    /**
     * Which edges a touch at (x, y) in view coordinates grabs, MOVE inside the rectangle, or
     * GROW_NONE.
     */
    public int getHit(float x, float y) {
        RectF r = computeLayout();
        int retval = GROW_NONE;
        boolean verticalCheck = (y >= r.top - HYSTERESIS) && (y < r.bottom + HYSTERESIS);
        boolean horizCheck = (x >= r.left - HYSTERESIS) && (x < r.right + HYSTERESIS);

        if ((Math.abs(r.left - x) < HYSTERESIS) && verticalCheck)
            retval |= GROW_LEFT_EDGE;
        if ((Math.abs(r.right - x) < HYSTERESIS) && verticalCheck)
            retval |= GROW_RIGHT_EDGE;
        if ((Math.abs(r.top - y) < HYSTERESIS) && horizCheck)
            retval |= GROW_TOP_EDGE;
        if ((Math.abs(r.bottom - y) < HYSTERESIS) && horizCheck)
            retval |= GROW_BOTTOM_EDGE;

        if (retval == GROW_NONE && r.contains(x, y))
            retval = MOVE;
        return retval;
    }

    /**
     * Moves or resizes the rectangle by a touch movement (dx, dy) in view coordinates, kept
     * inside the image and no smaller than MIN_SIZE image pixels.
     */
    public void handleMotion(int edge, float dx, float dy) {
        RectF r = computeLayout();
        if (edge == GROW_NONE || r.width() == 0 || r.height() == 0)
            return;
        // view pixels to image pixels
        float xScale = cropRect.width() / r.width();
        float yScale = cropRect.height() / r.height();
        dx *= xScale;
        dy *= yScale;

        if (edge == MOVE) {
            cropRect.offset(dx, dy);
            cropRect.offset(Math.max(0, imageRect.left - cropRect.left), Math.max(0, imageRect.top - cropRect.top));
            cropRect.offset(Math.min(0, imageRect.right - cropRect.right), Math.min(0, imageRect.bottom - cropRect.bottom));
        } else {
            if ((edge & GROW_LEFT_EDGE) != 0)
                cropRect.left = Math.max(imageRect.left, Math.min(cropRect.left + dx, cropRect.right - MIN_SIZE));
            if ((edge & GROW_RIGHT_EDGE) != 0)
                cropRect.right = Math.min(imageRect.right, Math.max(cropRect.right + dx, cropRect.left + MIN_SIZE));
            if ((edge & GROW_TOP_EDGE) != 0)
                cropRect.top = Math.max(imageRect.top, Math.min(cropRect.top + dy, cropRect.bottom - MIN_SIZE));
            if ((edge & GROW_BOTTOM_EDGE) != 0)
                cropRect.bottom = Math.min(imageRect.bottom, Math.max(cropRect.bottom + dy, cropRect.top + MIN_SIZE));
        }
    }
}
