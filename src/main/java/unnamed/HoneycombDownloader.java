/*
 * Queues one file with the system DownloadManager, saved as name inside a DemoClips folder of the
 * external storage directory, with a notification that stays visible and remains after completion.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.File;

public class HoneycombDownloader {
	@TargetApi(11)
	public static void enqueue(Context context, String url, String name, String title, String description) {			
		if (Build.VERSION.SDK_INT < 14 && url.startsWith("https")) {
			url = "http" + url.substring(5);
		}
		final Request request = new Request(Uri.parse(url));

		String pathname = StorageDirs.getExternalDir().getAbsolutePath() + File.separator + "DemoClips";
		File f = new File(pathname);
		if (!f.exists()) {
			f.mkdirs();
		}
		pathname += File.separator + name;		
		request.setDestinationUri(Uri.fromFile(new File(pathname)));
		
		if (title != null) {
			request.setTitle(title);
		}		
		if (description != null) {
			request.setDescription(description);
		}
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		final DownloadManager downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		downloadManager.enqueue(request);
	}
}
