/*
 * Adds null-defaulting wrappers. One queues a download through the inherited enqueue; the other
 * records an already finished file with DownloadManager.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;

public class JellyBeanDownloader extends HoneycombDownloader {

	@TargetApi(12)
	public static void enqueueWithDefaults(Context context, String url,
			String name, String title, String description) {
		enqueue(context, url, name, title == null ? "video" : title,
				description == null ? "" : description);
	}

	@TargetApi(12)
	public static void addCompleted(Context ctx, String name, String title,
			boolean mediaScannable, String mimeType, String path, long length,
			boolean digest) {
		final DownloadManager downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
		// Arguments go to DownloadManager in order, so name becomes the listed title, title its
		// description, and digest the notification flag. A null name gives "video" and a null
		// title gives "".
		downloadManager.addCompletedDownload(name == null ? "video" : name,
				title == null ? "" : title, mediaScannable, mimeType, path,
				length, digest);
	}
}
