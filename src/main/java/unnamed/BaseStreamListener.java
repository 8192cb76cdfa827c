/*
 * Each start call posts onTick to the thread whose Looper the handler captured when this listener
 * was built, so onTick runs there and not on the caller's thread.
 */
package unnamed;

import android.os.Handler;

public abstract class BaseStreamListener implements StreamListener {

	protected final Handler handler = new Handler();

	protected abstract void onTick();

	@Override
	public void start() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				onTick();
			}
		});
	}
}
