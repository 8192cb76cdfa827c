/*
 * Sends a whole file as an OkHttp request body, copying it to the sink in chunks of up to 2048
 * bytes. After each chunk the sink is flushed and the listener gets the running byte total, so
 * progress follows bytes pushed out rather than bytes merely read. The content length is read from
 * the file again on each call.
 */
package unnamed;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.IOException;

/**
 * Used as request with an upload progress listener.
 */
public class FileUploadBody extends RequestBody {
    private static final int BUFFER_SIZE = 2048;

    private final File file;
    private final String mediaType;
    private final ProgressListener listener;

    public FileUploadBody(File file, String mediaType, ProgressListener listener) {
        this.file = file;
        this.mediaType = mediaType;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mediaType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(file);
            long total = 0;
            long read;

            // Reading straight into the sink's buffer avoids an extra copy; the loop ends when the
            // file source returns -1 at end of file.
            while ((read = source.read(sink.buffer(), BUFFER_SIZE)) != -1) {
                total += read;
                sink.flush();
                // The listener is called without a null check, so one must be supplied.
                this.listener.onProgress(total);
            }
        } finally {
            Util.closeQuietly(source);
        }
    }

    public static interface ProgressListener {
        void onProgress(long total);
    }
}
