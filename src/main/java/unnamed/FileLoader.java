/*
 * Downloads a set of URL and file-extension pairs into the CacheStore on its own thread, spreading
 * the work over a pool of four workers. The static helpers build that set from a Story's media
 * tickets, leaving out anything already cached, and also check whether a network is connected.
 * Each worker resumes from any partial temporary file, retries every five seconds until it gets a
 * path or the loader is interrupted, and reports progress through ProgressCallback. Call start()
 * once: run() shuts its executor down at the end, so the same loader cannot load again.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Pair;
import android.widget.Toast;

import com.zaldaro.R;
import com.zaldaro.api.lib.domain.Slide;
import com.zaldaro.api.lib.domain.Story;
import com.zaldaro.api.lib.domain.UploadTicket;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.obdarix.util.catcher.CrashCatcherActivity;

public class FileLoader extends Thread {
    protected boolean finished = false;
    /**
     * Pairs of URL and extension. A set, so duplicate pairs collapse and the size counts distinct
     * downloads only.
     */
    final Set<Pair<String, String>> urls = new HashSet<>();
    private final Context context;
    private final ProgressCallback listener;
    private final String tag;
    private ThreadPoolExecutor executor;
    /**
     * Number of finished worker tasks. It is only incremented under countLock.
     */
    private volatile int loadedCount;
    private final Object countLock = new Object();

    public FileLoader(final Context context, final Set<Pair<String, String>> urls, final ProgressCallback listener,
            final String tag) {
        super();
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(4, new NamedThreadFactory());
        this.context = context;
        this.listener = listener;
        this.tag = tag;
        this.urls.addAll(urls);

    }

    /**
     * The array alternates URL and extension, so its length must be even. For example, {a, mp3, b,
     * jpg} gives two pairs, while an odd length reads past the end on the last step.
     */
    public FileLoader(final Context context, final String[] urls, final ProgressCallback listener, final String tag) {
        super();
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(4, new NamedThreadFactory());
        this.context = context;
        this.listener = listener;
        this.tag = tag;
        for (int i = 0; i < urls.length; i += 2) {
            this.urls.add(new Pair<>(urls[i], urls[i + 1]));
        }

    }

    /**
     * Shows a long toast and returns false when no network type is connected.
     */
    public static boolean ensureInternet(Context context) {
        if (!hasNetwork(context)) {
            Toast.makeText(context, R.string.requires_internet, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Gathers download pairs for the background audio ticket and for every slide's audio, image
     * and video ticket. Null tickets are skipped inside collectTicketUrls.
     */
    public static HashSet<Pair<String, String>> collectStoryUrls(Context context, Story story) {
        final HashSet<Pair<String, String>> urlMap = new HashSet<>();

        CacheStore cacheStore = CacheStore.getInstance(context);

        if (story.backgroundAudio != null) {
            if (story.backgroundAudio.ticket != null) {
                collectTicketUrls(context, story.backgroundAudio.ticket, urlMap, cacheStore);
            }
        }

        for (Slide slide : story.slides) {

            collectTicketUrls(context, slide.audio, urlMap, cacheStore);
            collectTicketUrls(context, slide.image, urlMap, cacheStore);
            collectTicketUrls(context, slide.video, urlMap, cacheStore);
        }

        return urlMap;
    }

    /**
     * Reports the share of finished files as a whole percentage. For example, 3 of 8 gives 300 / 8
     * = 37. An empty set with a count of zero reports 100 at once. Nothing is reported once the
     * loader thread is interrupted.
     */
    private void reportProgress(int count, int size) throws InterruptedException {
        if (isInterrupted()) {
            return;
        }
        if (listener != null) {
            if (size != 0) {
                listener.onProgress(count * 100 / size);
            } else if (count == 0) {
                listener.onProgress(100);
            }
        }
    }

    /**
     * Adds a pair only when the ticket's local file is not readable and CacheStore holds no copy
     * either. Audio and None tickets both map to an mp3 URL, and images map to the hashed large
     * jpg path. Media types not listed here add nothing.
     */
    public static void collectTicketUrls(Context context, UploadTicket ticket, Set<Pair<String, String>> urls,
            CacheStore cache) {
        if (ticket == null) {
            return;
        }

        switch (ticket.mediaType) {
        case Audio:
        case None:
            if (!isTicketCached(context, ticket)) {
                String url = getAudioPath(ticket.ticketId);
                addIfNotCached(url, "mp3", urls, cache);
            }

            break;

        case Image:
            if (!isTicketCached(context, ticket)) {
                String url = ServerConfig.getImageUrl() + "/" + SlideUtils.toHashedPath(ticket.ticketId + ".large.jpg");
                addIfNotCached(url, "jpg", urls, cache);
            }
            break;

        case Video:
            // the preview image is always collected, the video only when not stored locally
            String imageUrl = ServerConfig.getImageUrl() + "/" + SlideUtils.toHashedPath(ticket.ticketId + ".large.jpg");
            addIfNotCached(imageUrl, "jpg", urls, cache);
            if (!isTicketCached(context, ticket)) {
                final String videoUrl = ServerConfig.getAudioUrl() + "/" + SlideUtils.toHashedPath(ticket.ticketId + ".mp4");
                addIfNotCached(videoUrl, "mp4", urls, cache);
            }
            break;

        default:
            break;

        }
    }

    public static void collectUrl(Context context, String url, String extension, Set<Pair<String, String>> urls) {
        CacheStore cache = CacheStore.getInstance(context);
        addIfNotCached(url, extension, urls, cache);
    }

    /**
     * A URL counts as cached when CacheStore returns a path for it with this exact extension.
     */
    public static void addIfNotCached(String url, String extension, Set<Pair<String, String>> urls, CacheStore cache) {
        if (cache.getPath(url, extension) == null) {
            urls.add(new Pair<String, String>(url, extension));
        }
    }

    public static String getAudioPath(String ticketId) {
        // Ticket ids that start with this prefix are used as the path unchanged. All other ids are
        // hashed together with the mp3 suffix.
        String id = ticketId.startsWith("00bg/") ? ticketId : SlideUtils.toHashedPath(ticketId + ".mp3");
        final String url = ServerConfig.getVideoUrl() + "/" + id;
        return url;
    }

    /**
     * Checks the ticket's resolved local file, which is separate from the CacheStore lookup done
     * by addIfNotCached.
     */
    private static boolean isTicketCached(Context context, UploadTicket ticket) {
        String path = SlideUtils.resolveLocalPath(context, ticket);
        return SlideUtils.isReadableFile(path);
    }

    /**
     * isInterrupted() checks the FileLoader thread, not the worker thread calling this method.
     * Interrupting the loader therefore stops every worker at its next check. A failed attempt
     * calls onRetry and then waits five seconds before trying again.
     */
    public String loadWithRetry(String url, String extension) throws InterruptedException {
        while (!isInterrupted()) {
            final String download = download(url, extension);
            if (download != null || isInterrupted()) {
                return download;
            }
            if (listener != null) {
                listener.onRetry();
            }
            AnalyticsHelper.logError("LOADER", "Sleep");
            Thread.sleep(5000L);
        }
        return null;
    }

    /**
     * Writes to a temporary file whose extension is prefixed with "temp.", and renames it to the
     * final cache path only once the data is complete. Any failure returns null and leaves the
     * partial file on disk, so the next attempt can resume from its length.
     */
    private String download(String url, String extension) {
        String path = null;

        final CacheStore cacheStore = CacheStore.getInstance(context);
        path = cacheStore.getPath(url, extension);
        if (path != null) {
            return path;
        }

        String tmpExtension = "temp." + extension;
        long partialSize = 0;

        final String tmpPath = cacheStore.getPath(url, tmpExtension);
        // A temp file left over from an earlier attempt supplies the byte offset to resume from.
        if (tmpPath != null) {
            final File tmpFile = new File(tmpPath);
            if (tmpFile.isFile()) {
                partialSize = tmpFile.length();
            }
        }

        InputStream input = null;
        OutputStream stream = null;
        try {
            long time = System.currentTimeMillis();
            final HttpFetcher.Response result = HttpFetcher.open(Uri.parse(url), partialSize, RestClient.getUrlFactory(context));
            if (result == null) {
                AnalyticsHelper.logError("LOADER", "null == result.");
                return null;
            }
            AnalyticsHelper.logInfo("LOADER", "opened: " + url + ", length: " + partialSize + ", is partial: " + result.partial
                    + ", content length: " + result.contentLength);
            AnalyticsHelper.logInfo("LOADER", "time: " + (System.currentTimeMillis() - time));

            input = result.stream;
            if (input == null) {
                AnalyticsHelper.logError("LOADER", "null == stream.");
                return null;
            }

            // Appends only when there are bytes on disk and the server answered with a partial
            // range. Otherwise the temp file is rewritten from the start and the offset resets to
            // zero, so the totals are not counted twice.
            if (0 < partialSize && result.partial) {
                AnalyticsHelper.logInfo("LOADER", "partial...");
                stream = cacheStore.openForAppend(url, tmpExtension);
            } else {
                AnalyticsHelper.logInfo("LOADER", "new download...");
                partialSize = 0;
                stream = cacheStore.openForWrite(url, tmpExtension);
            }

            String toPath = cacheStore.getFilePath(url, tmpExtension);

            AnalyticsHelper.logInfo("LOADER", "load to file: " + toPath);

            // The total is the remaining content length plus the bytes already on disk. For
            // example, 300 KB on disk and 700 KB sent gives 1000 KB. An unknown (negative) length
            // reports a total of 0, which listeners take as no percentage.
            final long total = result.contentLength < 0 ? 0 : result.contentLength + partialSize;
            reportDownloadProgress(partialSize, total);

            byte[] buffer = new byte[64 * 1024];
            int count = 0;
            int length = result.contentLength < 0 ? Integer.MAX_VALUE : result.contentLength;
            // Reads at most contentLength bytes, or up to end of stream when the length is unknown
            // (negative). The loop stops early at end of stream or on interruption.
            while (0 < length) {
                final int bytesRead = input.read(buffer, 0, Math.min(buffer.length, length));
                if (0 >= bytesRead || isInterrupted()) {
                    break;
                }
                stream.write(buffer, 0, bytesRead);
                length -= bytesRead;
                count += bytesRead;

                reportDownloadProgress(count + partialSize, total);

            }

            long duration = System.currentTimeMillis() - time;
            // Bytes times eight divided by milliseconds gives kilobits per second. For example,
            // 500000 bytes in 2000 ms gives 2000 kbit/s.
            AnalyticsHelper.logInfo("OFFLINELOAD", "Timing: " + duration + " ms, size: " + count + ", speed: "
                    + ((count * 8) / (duration)) + " kbit/s, url: " + url);
            if (isInterrupted()) {
                AnalyticsHelper.logInfo("LOADER", "interrupted.");
                return null;
            }
            // A known length that was not fully read means the stream ended early. The temp file
            // is kept so the next retry can resume.
            if (0 <= result.contentLength && 0 < length) {
                AnalyticsHelper.logError("LOADER", "incomplete.");
                return null;
            }
            String renameTo = cacheStore.getFilePath(url, extension);
            path = renameTo;

            AnalyticsHelper.logInfo("LOADER", "rename: " + toPath + ", " + renameTo);
            final File srcPath = new File(toPath);
            final File dstPath = new File(renameTo);
            if (!srcPath.renameTo(dstPath)) {
                AnalyticsHelper.logError("LOADER", "rename failed.");
                return null;
            }

        } catch (InterruptedException e) {
            return null;
        } catch (Exception ex) {
            AnalyticsHelper.logError("LOADER", "exception.", ex);
            return null;
        } finally {
            CommonUtils.closeQuietly(stream);
            CommonUtils.closeQuietly(input);
        }
        return path;
    }

    private void reportDownloadProgress(long downloaded, long contentLength) throws InterruptedException {
        if (isInterrupted()) {
            return;
        }
        if (listener != null) {
            listener.onDownloadProgress(downloaded, contentLength);
        }
    }

    @Override
    public void run() {
        // Installs the crash handler on this loader thread. The pool threads install nothing here.
        CrashCatcherActivity.install(context);
        final int size = urls.size();
        try {
            // Resets the listener's byte progress before any file starts. With an empty set,
            // reportProgress then reports 100 and the method returns.
            reportDownloadProgress(0, 0);
            reportProgress(0, size);

            if (0 == size) {
                return;
            }

            loadedCount = 0;

            final Set<Callable<Void>> tasks = new HashSet<Callable<Void>>();

            for (final Pair<String, String> pair : urls) {
                final String url = pair.first;
                final String ext = pair.second;

                if (isInterrupted()) {
                    return;
                }

                // One task per pair, and each task carries the full count so it can compute the
                // percentage.
                tasks.add(new AutoLoader(url, ext, size));
            }

            // Blocks until every task has finished. finished is set only when this returns without
            // interruption.
            executor.invokeAll(tasks);

            finished = true;
        } catch (InterruptedException ex) {
            // interrupted: stop loading
        } finally {
            // Runs even after an early return or an interruption, so the pool threads always stop.
            executor.purge();
            executor.shutdown();
        }
    }

    public static boolean hasNetwork(Context context) {
        // Connected means Wi-Fi or WiMAX, mobile, or Ethernet reports that it is connected.
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return isWifiConnected(mgr) || isMobileConnected(mgr) || isEthernetConnected(mgr);
    }

    public static boolean isEthernetConnected(ConnectivityManager connectivityManager) {
        return isNetworkTypeConnected(connectivityManager, ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * Returns false when the manager is null or has no info for that network type.
     */
    protected static boolean isNetworkTypeConnected(ConnectivityManager connectivityManager, int netType) {
        boolean connected = false;
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getNetworkInfo(netType);
            if (info != null) {
                connected = info.isConnected();
            }
        }
        return connected;
    }

    public static boolean isMobileConnected(ConnectivityManager connectivityManager) {
        return isNetworkTypeConnected(connectivityManager, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * @param connectivityManager
     *            the ConnectivityManager.
     * @return true if wifi or WiMAX is connected.
     */
    public static boolean isWifiConnected(ConnectivityManager connectivityManager) {
        return isNetworkTypeConnected(connectivityManager, ConnectivityManager.TYPE_WIFI)
                || isNetworkTypeConnected(connectivityManager, ConnectivityManager.TYPE_WIMAX);
    }

    /**
     * onProgress gets the percentage of files done, from 0 to 100. onDownloadProgress gets bytes
     * so far and the expected total, which is 0 when unknown. onRetry runs before each five-second
     * wait.
     */
    public interface ProgressCallback {
        void onRetry() throws InterruptedException;

        void onProgress(int i) throws InterruptedException;

        void onDownloadProgress(long i, long contentLength) throws InterruptedException;
    }

    /**
     * Downloads one pair on a pool thread. Every finished task counts toward the progress, whether
     * or not it got a path.
     */
    private class AutoLoader implements Callable<Void> {
        private String ext;
        private String url;
        private int total;

        public AutoLoader(String url, String ext, int total) {
            this.url = url;
            this.ext = ext;
            this.total = total;
        }

        @Override
        public Void call() throws Exception {
            try {
                AnalyticsHelper.logInfo("LOADER_CALL", "start: " + loadedCount + ", thread: " + Thread.currentThread().getName());

                loadWithRetry(url, ext);

                AnalyticsHelper.logInfo("LOADER_CALL", "loaded: " + loadedCount + ", thread: " + Thread.currentThread().getName());

                // Incrementing and reporting under one lock keeps the reported counts in order and
                // uses each count once.
                synchronized (countLock) {
                    reportProgress(++loadedCount, total);
                }

                AnalyticsHelper.logInfo("LOADER_CALL",
                        "callback: " + (loadedCount - 1) + ", thread: " + Thread.currentThread().getName());

            } catch (InterruptedException e) {
                AnalyticsHelper.logError("LOADER_CALL", "interrupted, thread: " + Thread.currentThread().getName());
            }

            return null;

        }
    }
}
