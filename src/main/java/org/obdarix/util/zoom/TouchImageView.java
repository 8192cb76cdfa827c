/*
 * Pinch input goes to the ScaleGestureDetector, whose listener scales zoomMatrix around the
 * fingers' focus, while onTouchEvent pans the same matrix by the finger's movement since lastX and
 * lastY. Both paths share scale and layoutScaleType, which is non-null only while the view draws
 * through zoomMatrix.
 */
package org.obdarix.util.zoom;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that zooms with a pinch (up to MAX_SCALE) and pans the zoomed picture with one finger.
 * Every touch is also handed to the OnTouchListenerX, if one is set. resetZoom shows the picture
 * as laid out again.
 */
public class TouchImageView extends ImageView {

	public interface OnTouchListenerX {
		void onTouch(View view, MotionEvent event);
	}

	private static final float MAX_SCALE = 3.0f;

	private OnTouchListenerX touchListener;
	private final ScaleGestureDetector scaleDetector;
	private final Matrix zoomMatrix = new Matrix();
	private ScaleType layoutScaleType;
	private float scale = 1.0f;
	private float lastX;
	private float lastY;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the step so scale stays between 1 and MAX_SCALE: at scale 2.5 a gesture
				// factor of 1.5 becomes min(1.5, 3/2.5) = 1.2, giving 3.0.
				float factor = Math.max(1.0f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
				// Runs before postScale so the first step builds on the layout's matrix.
				startZoom();
				scale *= factor;
				zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(zoomMatrix);
				return true;
			}
		});
	}

	public void setOnTouchListenerX(OnTouchListenerX listener) {
		this.touchListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchListener != null) {
			touchListener.onTouch(this, event);
		}
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// No panning at scale 1 or during a pinch, so two-finger moves only zoom.
				if (scale > 1.0f && !scaleDetector.isInProgress()) {
					zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					setImageMatrix(zoomMatrix);
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// When a finger lifts, the pan anchor moves to one still down, so the next move
				// does not jump by the gap between fingers.
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(remaining);
				lastY = event.getY(remaining);
				break;
		}
		return true;
	}

	/**
	 * The first zoom starts from the matrix the layout's scale type gave the picture.
	 */
	private void startZoom() {
		if (layoutScaleType == null) {
			layoutScaleType = getScaleType();
			zoomMatrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
	}

	public void resetZoom() {
		scale = 1.0f;
		// The next startZoom overwrites zoomMatrix with the image matrix again.
		if (layoutScaleType != null) {
			setScaleType(layoutScaleType);
			layoutScaleType = null;
		}
	}
}
