package unnamed;

import android.annotation.SuppressLint;
import android.view.KeyEvent;
import android.view.View;

/**
 * Key tracking calls of API 5; callers check KeyGuards.isGuarded() first.
 */
@SuppressLint("NewApi")
public final class KeyDispatchers {

	/**
	 * Sends the event to receiver, tracked with the root view's dispatcher state.
	 */
	public static boolean dispatchToView(KeyEvent.Callback receiver, View rootView, Object target,
			KeyEvent event) {
		return event.dispatch(receiver, rootView.getKeyDispatcherState(), target);
	}

	public static void startTracking(KeyEvent event) {
		event.startTracking();
	}

	public static boolean isTracking(KeyEvent event) {
		return event.isTracking();
	}

	public static boolean isCanceled(KeyEvent event) {
		return event.isCanceled();
	}
}
