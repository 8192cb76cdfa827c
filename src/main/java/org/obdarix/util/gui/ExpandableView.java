/*
 * Shows the child with id expandable_holder only while expanded, and animates the view's measured
 * height between hiding and showing it. setCallback must run after the children exist, because it
 * looks up the switch and holder children and wires the switch to toggle. toggle, expand and
 * collapse only set flags and request layout. onMeasure then starts an ExpandAnimation whose
 * frames write heightOffset and request layout again, and onAnimationEnd clears the animating
 * state. While animating, the view swallows touches and draws a cached bitmap in place of its
 * children if one is held.
 */
package org.obdarix.util.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.zaldaro.R;

import unnamed.Expandable;
import unnamed.ValueReceiver;

public class ExpandableView extends FrameLayout implements
        Expandable, Checkable {
    private static final boolean DEBUG = false;
    private Bitmap cachedBitmap;
    private View switchView;
    private View holderView;
    private ValueReceiver callback;
    private boolean expanded = false;
    /**
     * expanded is the target state; showingSnapshot stays true from an expand or collapse request
     * until the animation ends.
     */
    private boolean showingSnapshot = false;
    /**
     * Pixels of the holder currently revealed; onMeasure subtracts the holder's full height and
     * adds this back.
     */
    private int heightOffset = 0;
    /**
     * Set when an animation starts, so that repeated measure passes during it do not start
     * another; recycleBitmap clears it.
     */
    private boolean expandStarted = false;

    @SuppressWarnings("deprecation")
	public ExpandableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExpandableView(Context context) {
        this(context, null, 0);
    }

    public ExpandableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setCallback(ValueReceiver callback) {
        this.callback = callback;
        this.holderView = findViewById(R.id.expandable_holder);
        this.switchView = findViewById(R.id.expandable_switch);
        // Without both children there is nothing to hide, so the view stays expanded and the
        // switch gets no listener.
        if (holderView != null && switchView != null) {
            switchView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    toggle();
                }
            });
            expanded = false;
        } else {
            expanded = true;
        }
    }

    private void recycleBitmap() {
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
        }
        cachedBitmap = null;
        expandStarted = false;
    }
    public void clearState() {
        clearAnimation();
        recycleBitmap();
        heightOffset = 0;
        expanded = false;
        showingSnapshot = false;
        requestLayout();
    }
    public void collapse() {
        expanded = false;
        showingSnapshot = true;
        requestLayout();
    }
	@Override
    public void toggle() {
        // The flag flips before branching, so with a callback set the view already reports checked
        // even though nothing animates until something calls expand.
        expanded = !expanded;
        if (!expanded) {
            collapse();
        } else {
            if (callback == null) {
                expand();
            } else {
                callback.receive(this);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return expanded;
    }

    @Override
    public void setChecked(boolean checked) {
        // Changes state with no animation: unchecking zeroes heightOffset so the holder disappears
        // at once, while checking lets the next onMeasure restore the offset to the full holder
        // height.
        if (checked != expanded) {
            if (!checked) {
                 heightOffset = 0;
            }
            expanded = checked;
            requestLayout();
        }
    }

    private void startExpandAnimation() {
        recycleBitmap();
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
		int holderH = holderView.getMeasuredHeight();
        Log.i("EXPAND_CACHE", "width: " + measuredWidth + ", height: " + (measuredHeight + holderH));
		invalidate();
		float startH = 0, endH = 0;
		// Collapsing runs the offset from the holder height down to 0, and expanding runs it from
		// 0 up; for example, with a 120 px holder, an expand halfway through sets heightOffset to
		// 60.
		if (!expanded) {
			startH = holderH;
		} else {
			endH = holderH;
		}
        expandStarted = true;
        startAnimation(new ExpandAnimation(startH, endH));
	}
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	// While animating, touches stop here so children are not hit mid-resize.
    	return showingSnapshot || super.onInterceptTouchEvent(event);
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height drops by the holder's full height and adds back heightOffset; for example,
        // full 300, holder 120 and offset 60 give a height of 240.
        if (holderView != null && (!expanded || showingSnapshot)) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    getMeasuredHeight() - holderView.getMeasuredHeight() + heightOffset);
            if (showingSnapshot && !expandStarted) {
                startExpandAnimation();
            }
        } else if (holderView != null) {
            // Fully expanded and idle: the whole holder height is recorded so a later collapse
            // animates down from it.
            heightOffset = holderView.getMeasuredHeight();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
    	if (showingSnapshot && cachedBitmap != null && !cachedBitmap.isRecycled()) {
    		canvas.drawBitmap(cachedBitmap, 0, 0, null);
    	} else {
    		super.dispatchDraw(canvas);
    	}
    }
    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // With showingSnapshot cleared, the next measure either keeps the full height or keeps the
        // offset that was animated to 0.
        showingSnapshot = false;
        recycleBitmap();
    }

    class ExpandAnimation extends Animation {
		private static final float RATIO = .2f;
		private float startHeight;
        private float endHeight;
		public ExpandAnimation(float startHeight, float endHeight) {
            this.startHeight = startHeight;
            this.endHeight = endHeight;
			setDuration((long) (250));
			setInterpolator(new DecelerateInterpolator());
		}
		@Override
		protected void applyTransformation(float interpolatedTime,
                Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// A linear blend of the two heights by the decelerated time; each frame requests
			// layout so onMeasure applies the new offset.
			float height = startHeight + (endHeight - startHeight) * interpolatedTime;
            heightOffset = (int) height;
            requestLayout();
		}
	}

    @Override
    public void expand() {
        expanded = true;
        showingSnapshot = true;
        requestLayout();
    }

    @Override
    public void reset() {
        clearState();
    }
}
