/*
 * A two-thumb range selector over a fixed [min, max] of any Number type. Both selections are
 * stored as fractions from 0 to 1, with min never above max. Every conversion goes through
 * valueToNormalized, normalizedToValue, normalizedToScreen and screenToNormalized. Touch handling
 * picks a thumb on ACTION_DOWN with evalPressedThumb, moves it in trackTouchEvent and reports
 * values through notifyValues. onDraw maps the fractions to x positions inset by thumbRadius.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with two thumbs that select a range between a fixed minimum and maximum. Dragging a
 * thumb reports the range to the listener while dragging (if setNotifyWhileDragging is on) and
 * always on release, between onStartTrackingTouch and onStopTrackingTouch.
 */
public class RangeSeekBar<T extends Number> extends View {

	/**
	 * Per drag, calls arrive as onStartTrackingTouch, zero or more value changes while dragging,
	 * then one value change and onStopTrackingTouch.
	 */
	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);

		void onStartTrackingTouch();

		void onStopTrackingTouch();
	}

	private enum Thumb {MIN, MAX}

	/**
	 * Its runtime type decides which boxed type normalizedToValue returns.
	 */
	private final T absoluteMinValue;
	private final T absoluteMaxValue;
	/**
	 * Double copies of the bounds used in all arithmetic.
	 */
	private final double absoluteMin;
	private final double absoluteMax;
	/**
	 * Kept so that 0 <= normalizedMinValue <= normalizedMaxValue <= 1 by the setters and by
	 * trackTouchEvent.
	 */
	private double normalizedMinValue = 0d;
	private double normalizedMaxValue = 1d;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * In pixels: 12 dp, so 24 px at density 2. It is both the drawn size and the track's inset at
	 * each end.
	 */
	private final float thumbRadius;
	private final float lineHeight;
	/**
	 * Null whenever no drag is in progress.
	 */
	private Thumb pressedThumb;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMaxValue = absoluteMaxValue;
		absoluteMin = absoluteMinValue.doubleValue();
		absoluteMax = absoluteMaxValue.doubleValue();
		float density = context.getResources().getDisplayMetrics().density;
		thumbRadius = 12 * density;
		lineHeight = 4 * density;
		setFocusable(true);
	}

	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	public void setSelectedMinValue(T value) {
		// Clamped into [0, current max]. For example, with bounds 0..100 and max at 0.6, setting
		// the min to 80 gives 0.8, which becomes 0.6.
		normalizedMinValue = Math.max(0d, Math.min(normalizedMaxValue, valueToNormalized(value)));
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		// Clamped into [current min, 1], mirroring the min setter.
		normalizedMaxValue = Math.min(1d, Math.max(normalizedMinValue, valueToNormalized(value)));
		invalidate();
	}

	private T getSelectedMinValue() {
		return normalizedToValue(normalizedMinValue);
	}

	private T getSelectedMaxValue() {
		return normalizedToValue(normalizedMaxValue);
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar ignores touches and lets them pass on.
		if (!isEnabled())
			return false;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A touch out of reach of both thumbs goes to View's own handling.
				pressedThumb = evalPressedThumb(event.getX());
				if (pressedThumb == null)
					return super.onTouchEvent(event);
				setPressed(true);
				// Stops a scrolling parent from taking over the drag.
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				if (listener != null)
					listener.onStartTrackingTouch();
				// The pressed thumb jumps to the finger at once.
				trackTouchEvent(event);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				if (pressedThumb != null) {
					trackTouchEvent(event);
					if (notifyWhileDragging)
						notifyValues();
					invalidate();
				}
				break;
			// A cancel is handled like a release, so the listener still gets the final values and
			// onStopTrackingTouch.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (pressedThumb != null) {
					trackTouchEvent(event);
					// pressedThumb is cleared before notifying, so onDraw after invalidate shows
					// neither thumb as pressed.
					pressedThumb = null;
					setPressed(false);
					notifyValues();
					if (listener != null)
						listener.onStopTrackingTouch();
					invalidate();
				}
				break;
		}
		return true;
	}

	private void notifyValues() {
		if (listener != null)
			listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
	}

	private void trackTouchEvent(MotionEvent event) {
		// Already clamped to [0, 1]; the branch then clamps against the other thumb.
		double value = screenToNormalized(event.getX());
		if (Thumb.MIN == pressedThumb)
			normalizedMinValue = Math.max(0d, Math.min(value, normalizedMaxValue));
		else if (Thumb.MAX == pressedThumb)
			normalizedMaxValue = Math.min(1d, Math.max(value, normalizedMinValue));
	}

	/**
	 * The thumb within reach of x; when both are, the closer one, and when they overlap the one
	 * that can still move towards x's side.
	 */
	private Thumb evalPressedThumb(float x) {
		float minDistance = Math.abs(x - normalizedToScreen(normalizedMinValue));
		float maxDistance = Math.abs(x - normalizedToScreen(normalizedMaxValue));
		// Reach is one thumb diameter from the thumb's center.
		boolean minHit = minDistance <= thumbRadius * 2;
		boolean maxHit = maxDistance <= thumbRadius * 2;
		if (minHit && maxHit) {
			// Equal distances happen when the thumbs overlap. Then the thumb that can still move
			// toward x's side is chosen: with both at 1.0 and x to the left, the min thumb is
			// picked so the range can grow.
			if (minDistance == maxDistance) {
				float minX = normalizedToScreen(normalizedMinValue);
				if (x < minX && normalizedMinValue > 0d)
					return Thumb.MIN;
				if (x > minX && normalizedMaxValue < 1d)
					return Thumb.MAX;
				// x exactly on the thumbs: max is preferred unless it is already at 1.
				return normalizedMaxValue < 1d ? Thumb.MAX : Thumb.MIN;
			}
			// Otherwise the nearer thumb wins; an equal tie was handled above.
			return minDistance < maxDistance ? Thumb.MIN : Thumb.MAX;
		}
		if (minHit)
			return Thumb.MIN;
		if (maxHit)
			return Thumb.MAX;
		return null;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 200 px when the parent gives no width constraint.
		int width = 200;
		if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec))
			width = MeasureSpec.getSize(widthMeasureSpec);
		// Thumb diameter plus vertical padding, never more than the size the parent allows.
		int height = (int) (thumbRadius * 2 + getPaddingTop() + getPaddingBottom());
		if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(heightMeasureSpec))
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, height);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The track and thumbs are centered vertically.
		float centerY = getHeight() / 2f;
		float minX = normalizedToScreen(normalizedMinValue);
		float maxX = normalizedToScreen(normalizedMaxValue);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		// The gray track runs between the thumb centers' outer limits.
		canvas.drawRect(thumbRadius, centerY - lineHeight / 2, getWidth() - thumbRadius, centerY + lineHeight / 2, paint);
		paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
		// The colored part spans the selected range.
		canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

		drawThumb(canvas, minX, centerY, Thumb.MIN == pressedThumb);
		drawThumb(canvas, maxX, centerY, Thumb.MAX == pressedThumb);
	}

	private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
		paint.setColor(pressed ? Color.rgb(0x00, 0x99, 0xCC) : Color.WHITE);
		canvas.drawCircle(x, y, thumbRadius, paint);
	}

	@SuppressWarnings("unchecked")
	private T normalizedToValue(double normalized) {
		// Linear mapping: with bounds 0..100, 0.255 gives 25.5, which an Integer bar returns as 26
		// through Math.round.
		double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
		if (absoluteMinValue instanceof Integer)
			return (T) Integer.valueOf((int) Math.round(value));
		if (absoluteMinValue instanceof Long)
			return (T) Long.valueOf(Math.round(value));
		if (absoluteMinValue instanceof Float)
			return (T) Float.valueOf((float) value);
		// Any type other than Integer, Long or Float gets a Double.
		return (T) Double.valueOf(value);
	}

	private double valueToNormalized(T value) {
		// Equal bounds would divide by zero, so every value maps to 0.
		if (absoluteMax == absoluteMin)
			return 0d;
		return (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
	}

	private float normalizedToScreen(double normalized) {
		// With width 200 and thumbRadius 24, 0.5 maps to 24 + 0.5 × 152 = 100.
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private double screenToNormalized(float screenCoord) {
		float width = getWidth();
		// A view too narrow for the two insets maps every x to 0.
		if (width <= 2 * thumbRadius)
			return 0d;
		// The inverse of normalizedToScreen: with width 200 and radius 24, x = 62 gives (62 − 24)
		// / 152 = 0.25.
		double result = (screenCoord - thumbRadius) / (width - 2 * thumbRadius);
		return Math.min(1d, Math.max(0d, result));
	}
}
