package unnamed;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * API 8 has no DownloadManager: the file is fetched on its own thread into DemoClips under the
 * external directory and then handed to the media scanner. Title and description have no place to
 * show without the download notification.
 */
public class LegacyDownloader {

	public static void enqueueLegacyDownload(final Context context, final String url, String name,
			String title, String description, final String mimeType) {
		String pathname = StorageDirs.getExternalDir().getAbsolutePath() + File.separator + "DemoClips";
		File f = new File(pathname);
		if (!f.exists()) {
			f.mkdirs();
		}
		final File target = new File(pathname, name);
		new Thread(new Runnable() {

			@Override
			public void run() {
				InputStream in = null;
				OutputStream out = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					in = connection.getInputStream();
					out = new FileOutputStream(target);
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					out.close();
					out = null;
					MediaScannerConnection.scanFile(context, new String[] { target.getAbsolutePath() },
							new String[] { mimeType }, null);
				} catch (IOException e) {
					AnalyticsHelper.logError("DOWNLOAD", "Download failed: " + url, e);
					target.delete();
				} finally {
					closeQuietly(in);
					closeQuietly(out);
				}
			}
		}).start();
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
}
