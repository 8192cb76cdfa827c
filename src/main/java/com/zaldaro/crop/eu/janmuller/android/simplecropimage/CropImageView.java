/*
 * Keeps the image matrix, and the highlight's copy of it, in step with the bitmap and the view
 * size. Each drag becomes a HighlightView hit test on press, followed by per-move deltas.
 */
package com.zaldaro.crop.eu.janmuller.android.simplecropimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import unnamed.RotateBitmap;

/**
 * Shows the image fitted into the view and the crop HighlightView over it; touches move or resize
 * the highlight.
 */
public class CropImageView extends ImageView {

    private RotateBitmap bitmapDisplayed;
    private HighlightView highlightView;
    private final Matrix baseMatrix = new Matrix();
    /**
     * The grab chosen on ACTION_DOWN, held for the whole gesture.
     */
    private int motionEdge = HighlightView.GROW_NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
        // The image matrix set in updateBaseMatrix is only applied under ScaleType.MATRIX.
        setScaleType(ScaleType.MATRIX);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setImageRotateBitmap(RotateBitmap bitmap) {
        bitmapDisplayed = bitmap;
        setImageBitmap(bitmap.getBitmap());
        updateBaseMatrix();
    }

    public void setHighlightView(HighlightView highlightView) {
        this.highlightView = highlightView;
        highlightView.setMatrix(getImageMatrix());
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The view size is known only after layout, so the fit is recomputed here.
        updateBaseMatrix();
    }

    /**
     * Fits the (rotated) bitmap into the view, centred, enlarging it at most threefold.
     */
    private void updateBaseMatrix() {
        if (bitmapDisplayed == null || bitmapDisplayed.getBitmap() == null)
            return;
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float w = bitmapDisplayed.getDisplayWidth();
        float h = bitmapDisplayed.getDisplayHeight();
        baseMatrix.reset();
        // Example: a 1024x768 image in a 1080x1500 view gets scale min(1.055, 1.953, 3) = 1.055.
        // It is drawn 1080x810 and shifted 345 down to centre it. A 200x100 image would be capped
        // at 3. With no view size yet, the matrix stays identity.
        if (viewWidth > 0 && viewHeight > 0) {
            float scale = Math.min(Math.min(viewWidth / w, viewHeight / h), 3F);
            // The rotation is applied before the scaling and centring, which both use the display
            // size w by h.
            baseMatrix.postConcat(bitmapDisplayed.getRotateMatrix());
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
        }
        setImageMatrix(baseMatrix);
        // The highlight maps its image-space rectangle through this matrix, so it must get every
        // new one.
        if (highlightView != null)
            highlightView.setMatrix(baseMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (highlightView == null)
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                motionEdge = highlightView.getHit(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas from the last point are in view pixels; HighlightView converts them to
                // image pixels.
                highlightView.handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                motionEdge = HighlightView.GROW_NONE;
                break;
        }
        // Consuming every event, including ACTION_DOWN, keeps the rest of the gesture's moves
        // coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (highlightView != null)
            highlightView.draw(canvas);
    }
}
