/*
 * Picks a download helper by Android API level and, on API 12 and up only, registers finished
 * files with the system download list; nothing is returned to callers.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

/**
 * 
 * <p>
 * This class is responsible for choosing and launching the proper download
 * method based on the OS level
 * </p>
 */
public class DownloadLauncher {

	public static void download(Context ctx, String url, String name,
			String title, String description, String mimeType) {
		// API 11 and up uses the DownloadManager path, 9 and 10 the MediaStore path, and 8 the
		// legacy path. Below 8 nothing happens, and mimeType reaches only the legacy call.
		if (Build.VERSION.SDK_INT >= 11) {
			HoneycombDownloader.enqueue(ctx, url, name, title, description);
		} else if (Build.VERSION.SDK_INT >= 9) {
			MediaStoreDownloader.enqueueMediaDownload(ctx, url, name, title,
					description);
		} else if (Build.VERSION.SDK_INT >= 8) {

			LegacyDownloader.enqueueLegacyDownload(ctx, url, name, title,
					description, mimeType);
		}
	}

	public static void addCompletedDownload(Context ctx, String title,
			String description, boolean mediaScannable, String mimeType, String path,
			long length, boolean digest) {
		if (Build.VERSION.SDK_INT >= 12) {
			JellyBeanDownloader.addCompleted(ctx, title, description, mediaScannable,
					mimeType, path, length, digest);
		}
	}
}
