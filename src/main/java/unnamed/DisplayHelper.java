package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Holds the display metrics, read once by init and again by refresh (after a rotation).
 */
public class DisplayHelper {

	private static DisplayMetrics metrics;

	public static void init(Context context) {
		if (metrics == null) {
			refresh(context);
		}
	}

	public static void refresh(Context context) {
		metrics = context.getResources().getDisplayMetrics();
	}
}
