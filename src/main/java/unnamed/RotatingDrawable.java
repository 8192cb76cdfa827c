/*
 * Draws an inner drawable rotated about a pivot and animates it by stepping the angle on a timer.
 * start() sets the running flag and schedules run() through the host callback; each run() advances
 * the angle by 360 divided by the frame count, invalidates, and reschedules itself after the
 * interval. The inner drawable, pivot, frame count and interval live in a RotateState, which also
 * serves as the ConstantState used to clone this drawable. Most queries and settings are forwarded
 * to the inner drawable, and its invalidate and schedule requests are relayed outward as if they
 * came from this drawable.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class RotatingDrawable extends Drawable implements Animatable, Drawable.Callback, Runnable {
	
	/**
	 * The current state.
	 */
	private RotateState state;
	
	/**
	 * The difference in angle between each animation frame.
	 */
	private float angleStep;

	/**
	 * Whether we've been mutated.
	 */
	private boolean mutated;
	
	/**
	 * The current rotation amount, in degrees.
	 */
	private float angle;
	
	/**
	 * Whether we're running right now.
	 */
	private boolean running;
	
	/**
	 * Create a RotatingDrawable with no initial state.
	 */
	public RotatingDrawable() {
		// With no saved state the inner drawable is null and the frame count and interval are
		// zero, so setDrawable must run before drawing, since draw and most overrides dereference
		// the inner drawable.
		this(null, null);
	}
	
	/**
	 * Creates a RotatingDrawable from an initial state.
	 * @param saved The initial state.
	 * @param res The resources.
	 */
	private RotatingDrawable(RotateState saved, Resources res) {
		// Each instance gets its own RotateState, and a clone's inner drawable is rebuilt from the
		// saved one's constant state.
		state = new RotateState(saved, this, res);
		initState();
	}
	
	/**
	 * Called after the object is initialized.
	 */
	private void initState() {
		// Example: 12 frames gives a 30 degree step.
		angleStep = 360.0f / state.frameCount;
		
		Drawable d = state.drawable;
		if (d != null) {
			// Filtering and, for bitmaps, anti aliasing smooth the pixels when the image is drawn
			// at angles other than right angles.
			d.setFilterBitmap(true);
			if (d instanceof BitmapDrawable) {
				((BitmapDrawable)d).setAntiAlias(true);
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Saving first lets restoreToCount undo the rotation, so later drawing on the same canvas
		// is not rotated.
		int saveCount = canvas.save();
		final RotateState st = state;
		final Drawable d = st.drawable;
        final Rect bounds = d.getBounds();
        final int w = bounds.right - bounds.left;
        final int h = bounds.bottom - bounds.top;
        // Relative pivots are fractions of the inner bounds: with the default 0.5 and bounds 100
        // pixels wide, px is 50, then bounds.left is added to get canvas coordinates.
        final float px = st.pivotXRelative ? w * st.pivotX : st.pivotX;
        final float py = st.pivotYRelative ? h * st.pivotY : st.pivotY;
        canvas.rotate(angle, px + bounds.left, py + bounds.top);
		d.draw(canvas);
        canvas.restoreToCount(saveCount);
	}
	
	@Override
	public void start() {
		// The guard keeps a second start() from rescheduling an animation that is already running.
		if (!running) {
			running = true;
			scheduleNext();
		}
	}
	
	@Override
	public void stop() {
		running = false;
		unscheduleSelf(this);
	}
	
	@Override
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Schedule the next update.
	 */
	private void scheduleNext() {
		// Removing any pending run() first keeps at most one update queued.
		unscheduleSelf(this);
		scheduleSelf(this, SystemClock.uptimeMillis() + state.interval);
	}
	
	@Override
	public void run() {
		angle += angleStep;
		// With a 30 degree step the angle goes 0, 30, and so on up to 330; the next step reaches
		// 360, which exceeds 330, so it wraps to 0, giving exactly 12 frames per turn.
		if (angle > (360.0f - angleStep)) {
			angle = 0.0f;
		}
		
		invalidateSelf();
		scheduleNext();
	}
	
	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		// The inner drawable's visibility is kept in step with this one.
		state.drawable.setVisible(visible, restart);
		boolean changed = super.setVisible(visible, restart);
		if (visible) {
			// Becoming visible, or an explicit restart, resets the angle to 0 and resumes
			// scheduling; hiding cancels the pending run().
			if (changed || restart) {
				angle = 0.0f;
				scheduleNext();
			}
		} else {
			unscheduleSelf(this);
		}
		
		return changed;
	}
	
	/**
	 * Returns the inner drawable.
	 * @return The drawable.
	 */
	public Drawable getDrawable() {
		return state.drawable;
	}
	
	@Override
	public int getChangingConfigurations() {
		return super.getChangingConfigurations() | state.configChanges |
	           state.drawable.getChangingConfigurations();
	}
	
	@Override
	public void setAlpha(int alpha) {
		state.drawable.setAlpha(alpha);
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
		state.drawable.setColorFilter(cf);
	}
	
	@Override
	public int getOpacity() {
		return state.drawable.getOpacity();
	}
	
	@Override
	public void invalidateDrawable(Drawable who) {
        // The inner drawable's requests are reported with this drawable as the source, so the host
        // view redraws and schedules against the wrapper it holds.
        final Callback callback = getCallback();
        if (callback != null) {
            callback.invalidateDrawable(this);
        }
	}
	
	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.scheduleDrawable(this, what, when);
        }
	}
	
	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.unscheduleDrawable(this, what);
        }
	}
	
	@Override
	public boolean getPadding(Rect padding) {
		return state.drawable.getPadding(padding);
	}
	
	@Override
	public boolean isStateful() {
		return state.drawable.isStateful();
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		// Inner bounds mirror the outer bounds, and draw rotates around them.
		state.drawable.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}
	
	@Override
	public int getIntrinsicWidth() {
		return state.drawable.getIntrinsicWidth();
	}
	
	@Override
	public int getIntrinsicHeight() {
		return state.drawable.getIntrinsicHeight();
	}
	
	@Override
	public ConstantState getConstantState() {
		ConstantState result = null;
		// A state is handed out only when the inner drawable can itself be cloned; the current
		// changing configurations are recorded first so clones report them.
		if (state.isConstantStateAvailable()) {
			state.configChanges = getChangingConfigurations();
			result = state;
		}
		
		return result;
	}
	
	/**
	 * The data object containing the rotation state.
	 *
	 */
	static final class RotateState extends ConstantState {
        Drawable drawable;
        int configChanges;
        boolean pivotXRelative;
        float pivotX;
        boolean pivotYRelative;
        float pivotY;
        int frameCount;
        int interval;
        private boolean constantStateChecked;
        private boolean constantStateValid;

        public RotateState(RotateState copy, RotatingDrawable owner, Resources res) {
            if (copy != null) {
                if (res != null) {
                    // The inner drawable is cloned from its own constant state, using the
                    // resources when given, and its callbacks are pointed at the new owner.
                    drawable = copy.drawable.getConstantState().newDrawable(res);
                } else {
                    drawable = copy.drawable.getConstantState().newDrawable();
                }
                drawable.setCallback(owner);
                
                pivotXRelative = copy.pivotXRelative;
                pivotX = copy.pivotX;
                pivotYRelative = copy.pivotYRelative;
                pivotY = copy.pivotY;
                
                frameCount = copy.frameCount;
                interval = copy.interval;

                // Marks the availability check as done and valid without querying the new inner
                // drawable.
                constantStateChecked = true;
                constantStateValid = true;
            }
		}
        
		@Override
		public Drawable newDrawable() {
            return new RotatingDrawable(this, null);
		}
		
		@Override
		public Drawable newDrawable(Resources res) {
			return new RotatingDrawable(this, res);
		}
		
		@Override
		public int getChangingConfigurations() {
			return configChanges;
		}
		
        public boolean isConstantStateAvailable() {
            // The inner drawable is queried once and the answer is cached in the two flags.
            if (!constantStateChecked) {
                constantStateValid = drawable.getConstantState() != null;
                constantStateChecked = true;
            }

            return constantStateValid;
        }
		
	}
	
	/**
	 * Set the inner drawable.
	 * @param drawable The drawable.
	 * @param frames The number of frames per rotation.
	 * @param interval The interval between frames in milliseconds.
	 */
	public void setDrawable(Drawable drawable, int frames, int interval) {
		// The frame count is set first so angleStep is ready, and the pivot is reset to the centre
		// of the bounds.
		setFrameCount(frames);
		setInterval(interval);
		state.drawable = drawable;
        state.pivotXRelative = true;
        state.pivotX = 0.5f;
        state.pivotYRelative = true;
        state.pivotY = 0.5f;
		initState();
		
		if (drawable != null) {
			// Registering this as the callback routes the inner drawable's invalidate and schedule
			// requests through the forwarding methods above.
			drawable.setCallback(this);
		}
	}
	
	/**
	 * Set the number of frames it takes to rotate 360 degrees.
	 * @param frameCount The number of frames per rotation.
	 */
	public void setFrameCount(int frameCount) {
		state.frameCount = frameCount;
		angleStep = 360.0f / state.frameCount; 
	}
	
	/**
	 * Set the interval between frames in milliseconds.
	 * @param interval The interval.
	 */
	public void setInterval(int interval) {
		state.interval = interval;
	}
	
	@Override
	public Drawable mutate() {
		// The flag makes sure the inner drawable is mutated only once, so later changes to it stay
		// local to this instance and do not reach other drawables sharing its state.
		if (!mutated && super.mutate() == this) {
			state.drawable.mutate();
			mutated = true;
		}
		return this;
	}

}
