/*
 * Owns one PowerManager wake lock. acquireWakeLock replaces the lock with a new one using the
 * given flags plus ON_AFTER_RELEASE, and keeps it held if the old lock was held. acquire and
 * release then toggle it, but before the first acquireWakeLock both do nothing. Errors are printed
 * rather than thrown.
 */
package unnamed;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHolder {

	PowerManager.WakeLock wakeLock;

	public void acquireWakeLock(final Context context, final int flags, final String tag) {
		boolean held = false;
		try {
			if (wakeLock != null) {
				if (wakeLock.isHeld()) {
					held = true;
					wakeLock.release();
				}
				wakeLock = null;
			}

			final PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = manager.newWakeLock(flags | PowerManager.ON_AFTER_RELEASE, tag);
			// Not reference counted, so one release undoes any number of acquires.
			wakeLock.setReferenceCounted(false);

			if (held) {
				wakeLock.acquire();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setHeld(final boolean held) {
		try {
			if (wakeLock != null) {
				if (held && !wakeLock.isHeld()) {
					wakeLock.acquire();
				} else if (!held && wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void acquire() {
		setHeld(true);
	}

	public synchronized void release() {
		setHeld(false);
	}
}
