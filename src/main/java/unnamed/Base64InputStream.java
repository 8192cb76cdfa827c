package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that does Base64 decoding (or encoding) on the data read
 * through it.
 */
public class Base64InputStream extends FilterInputStream {

    private static final int BUFFER_SIZE = 2048;

    private final ByteEncoder.Codec codec;
    private int position, limit;

    private boolean eof = false;
    private byte[] inputBuffer = new byte[BUFFER_SIZE];
    private static byte[] EMPTY = new byte[0];

    /**
     * Create a new Base64InputStream, wrapping the supplied
     * underlying InputStream
     *
     * @param in             an InputStream, presumably with
     *                       Base64-encoded data, that we
     *                       will read from.
     * @param flags          bit flags for controlling the
     *                       decoder
     */
    public Base64InputStream(InputStream in, int flags) {
        this(in, flags, false);
    }

    /**
     * Create a new Base64InputStream, wrapping the supplied
     * underlying InputStream
     *
     * @param in             an InputStream, presumably with
     *                       Base64-encoded data, that we
     *                       will read from.
     * @param flags          bit flags for controlling the
     *                       codec
     * @param encode          true to encode, false to
     *                       decode
     */
    public Base64InputStream(InputStream in, int flags, boolean encode) {
        super(in);
        if (encode) {
            codec = new ByteEncoder.Base64Encoder(flags, null);
        } else {
            codec = new ByteEncoder.Base64Decoder(flags, null);
        }
        codec.buffer = new byte[codec.estimateBufferSize(BUFFER_SIZE)];
        position = 0;
        limit = 0;
    }

    /**
     * mark() is not supported for Base64InputStream.
     */
    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * mark() is not supported for Base64InputStream.
     */
    @Override
    public void mark(int readlimit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws IOException {
        in.close();
        inputBuffer = null;
    }

    @Override
    public int available() {
        return limit - position;
    }

    @Override
    public long skip(long n) throws IOException {
        // implementing skip allows us to discard an arbitrary number
        // of bytes from the stream without having to expend effort
        // base-64 encoding, and returning them here, just to discard
        // them later on the other side of the stream

        if (position >= limit) {
            fillBuffer();
        }
        if (position >= limit) {
            return 0;
        } else {
            long r = Math.min(n, (limit - position));
            position += r;
            return r;
        }
    }


    @Override
    public int read() throws IOException {
        if (position >= limit) {
            fillBuffer();
        }
        if (position >= limit) {
            return -1;
        } else {
            return codec.buffer[position++] & 0xff;
        }
    }


    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (position >= limit)
            fillBuffer();
        if (position >= limit)
            return -1;
        int result = Math.min(len, (limit - position));
        System.arraycopy(codec.buffer, position, b, off, result);
        position += result;
        return result;
    }

    private void fillBuffer() throws IOException {
        while (!eof && position >= limit) {
            int bytes_read = in.read(inputBuffer);
            boolean result;
            if (bytes_read == -1) {
                eof = true;
                result = codec.process(EMPTY, 0, 0, true);
            } else {
                result = codec.process(inputBuffer, 0, bytes_read, false);
            }
            if (!result) {
                throw new IOException("bad base-64");
            }
            limit = codec.bytesProduced;
            position = 0;
        }
    }
}
