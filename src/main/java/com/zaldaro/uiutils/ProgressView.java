/*
 * Shows a fixed spinner drawable and drives it with an endless rotation animation. Attaching to a
 * window starts the animation and detaching clears it, so no animation runs while the view is off
 * screen.
 */
package com.zaldaro.uiutils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.zaldaro.R;

// A spinner widget that rotates while attached to a window.
public class ProgressView extends ImageView {

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSpinnerImage();
	}

	public ProgressView(Context context) {
		super(context);
		setSpinnerImage();
	}

	private void setSpinnerImage() {
		setImageDrawable(getResources().getDrawable(R.drawable.big_circle_progress));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startSpin();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopSpin();
	}

	/**
	 * Turns a full 360 degrees every 3000 ms about the view's center (pivot 0.5, 0.5 relative to
	 * itself), restarting forever; the linear interpolator keeps the speed constant through each
	 * turn.
	 */
	private void startSpin() {
		AnimationSet aniSet = new AnimationSet(true);
		aniSet.setInterpolator(new LinearInterpolator());

		RotateAnimation rotateAni = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAni.setDuration(3000);
		rotateAni.setRepeatMode(Animation.RESTART);
		rotateAni.setRepeatCount(Animation.INFINITE);
		aniSet.addAnimation(rotateAni);

		startAnimation(aniSet);
	}

	private void stopSpin() {
		this.clearAnimation();
	}
}
