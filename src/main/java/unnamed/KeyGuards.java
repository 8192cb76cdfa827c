package unnamed;

/**
 * Key tracking (KeyEvent.startTracking, dispatcher states) came with API 5; before it, keys are
 * handled on key down.
 */
public final class KeyGuards {

	public static boolean isGuarded() {
		return !ApiLevel.isAtLeast(5);
	}
}
