/*
 * Sends a slice of a file, starting at a byte offset, as an OkHttp request body while reporting
 * upload progress. The slice length is fixed when the body is built. Writing seeks to the offset,
 * copies at most 2048 bytes per pass, and flushes and notifies the listener after each pass.
 */
package unnamed;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {

    private static final int BUFFER_SIZE = 2048;
    private final File file;
    private final long offset, contentLength;
    private final ProgressListener listener;
    private final MediaType contentType;

    public ProgressRequestBody(File file, long offset, long size, String contentType, ProgressListener listener) {
        // Clamps the slice to what lies past the offset: a 10000-byte file with offset 8000 and
        // size 5000 gives 2000, and an offset past the end gives 0.
        contentLength = Math.max(0, Math.min(file.length() - offset, size));
        this.contentType = MediaType.parse(contentType);
        this.offset = offset;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return contentLength;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        raf.seek(offset);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            long writeSize = contentLength;
            while (writeSize > 0) {
                int readSize = raf.read(buffer, 0, (int) Math.min(writeSize, BUFFER_SIZE));
                writeSize -= readSize;
                sink.write(buffer, 0, readSize);
                sink.flush();
                // Progress counts bytes sent from this slice, not the absolute file position.
                listener.onProgress(contentLength - writeSize);
            }
        } finally {
            raf.close();
        }
    }

    public interface ProgressListener {
        public void onProgress(long progress);
    }
}
