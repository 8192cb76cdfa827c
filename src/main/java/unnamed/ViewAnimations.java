/*
 * Animates a view's x position and forwards the animator's events to a callback. AnimationCallback
 * requires only onEnd, and its other hooks default to doing nothing. NewApi is suppressed for the
 * API 11 animator classes.
 */
package unnamed;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.view.View;

@SuppressLint("NewApi")
public class ViewAnimations {

	public static abstract class AnimationCallback {
		
		public abstract void onEnd(Animator animator);

		public void onStart(Animator animator) {
		}
		
		public void onCancel(Animator animator) {
		}

		public void onRepeat(Animator animator) {
		}
	}

	public static void animateX(final View view, int x, final AnimationCallback callback) {
		// x is an absolute position in pixels (left plus translation). The listener set here stays
		// on the view's animator for later animations as well.
		view.animate().x(x).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				callback.onStart(animator);
			}
			
			@Override
			public void onAnimationRepeat(Animator animator) {
				callback.onRepeat(animator);
			}
			
			@Override
			public void onAnimationEnd(Animator animator) {
				callback.onEnd(animator);
			}

			@Override
			public void onAnimationCancel(Animator animator) {
				callback.onCancel(animator);
			}
		});
	}
}
