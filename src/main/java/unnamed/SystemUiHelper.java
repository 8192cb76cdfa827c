package unnamed;

import android.app.Activity;
import android.view.View;

/**
 * A class that allows easy control of immersive mode and
 * other System UI specific features.
 *
 */
public class SystemUiHelper {
	
	/**
	 * Hide the system UI for an activity.
	 */
	public static void enterImmersive(Activity activity) {
		// A null activity is ignored.
		if (activity != null) {
			View decorView = activity.getWindow().getDecorView();
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}
	
	/**
	 * Exit immersive mode to default.
	 */
	public static void exitImmersive(Activity activity) {
		if (activity != null) {
			View decorView = activity.getWindow().getDecorView();
			// Clearing all flags brings back the default system bars.
			decorView.setSystemUiVisibility(0);
		}
	}
	
	/**
	 * Attach a runnable to a listener that runs when the System UI becomes visible again.
	 * @param view The view to attach to.
	 * @param listener The runnable to attach.
	 */
	public static void setOnSystemUiHiddenListener(View view, final Runnable listener) {
		if (view != null && listener != null) {
			view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// Fires only when no visibility flags remain, that is, when the system bars
					// are fully shown again. A null view or listener installs nothing.
					if (visibility == 0) {
						listener.run();
					}
				}
			});
		}
	}
}
