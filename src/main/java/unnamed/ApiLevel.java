/*
 * Returns true when the device's SDK_INT is at or above the given level.
 */
package unnamed;

public final class ApiLevel {

	public static final boolean isAtLeast(final int level) {
		return level <= android.os.Build.VERSION.SDK_INT;
	}
}
