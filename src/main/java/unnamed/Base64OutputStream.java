package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that does Base64 encoding (or decoding) on the data written
 * through it.
 */
public class Base64OutputStream extends FilterOutputStream {
	private final int flags;
    private byte[] buffer = null;
    private int bufferPos = 0;

	private final ByteEncoder.Codec codec;
	
	private static byte[] EMPTY = new byte[0];
	
    /**
     * Performs Base64 encoding or decoding on the data written to the stream,
     * writing the result to the wrapped stream.
     * 
     * @param flags  bit flags for controlling the codec; 0x10 keeps the wrapped stream open on close
     * @param encode  true to base64 encode, false to base64 decode
     */
    public Base64OutputStream(OutputStream out, int flags, boolean encode) {
		super(out);
		this.flags = flags;
		if (encode) {
			codec = new ByteEncoder.Base64Encoder(flags, null);
		} else {
			codec = new ByteEncoder.Base64Decoder(flags, null);
		}
	}

	/**
     * Equivalent to Base64OutputStream(out, flags, true).
     * 
     * @param flags  bit flags for controlling the codec
     */
	public Base64OutputStream(OutputStream out, int flags) {
		this(out, flags, true);
	}

	@Override
	public void write(int oneByte) throws IOException {
		if (buffer == null) {
			buffer = new byte[1024];
		}
		if (bufferPos >= buffer.length) {
			processBytes(buffer, 0, bufferPos, false);
			bufferPos = 0;
		}
		buffer[bufferPos++] = (byte) oneByte;
	}

	private void flushBuffer() throws IOException {
	    if (bufferPos > 0) {
	        processBytes(buffer, 0, bufferPos, false);
	        bufferPos = 0;
	    }
	}

	@Override
	public void write(byte[] buffer, int off, int len) throws IOException {
	    if (len > 0) {
	        flushBuffer();
	        processBytes(buffer, off, len, false);
	    }
	}

	@Override
	public void close() throws IOException {
		IOException thrown = null;
		try {
			// Flush buffer if necessary.
			flushBuffer();
			// Finish base-64'ing.
			processBytes(Base64OutputStream.EMPTY, 0, 0, true);
		} catch (IOException e) {
			thrown = e;
		}
		
		try {
			if ((flags & 0x10) == 0) {
			    out.close();
			} else {
			    out.flush();
			}
		} catch (IOException e) {
			if (thrown == null) {
				thrown = e;
			}
		}

		if (thrown != null) {
			throw thrown;
		}
	}

	private void processBytes(byte[] buffer, int offset, int len, boolean finish) throws IOException {
		codec.buffer = ensureCapacity(codec.buffer, codec.estimateBufferSize(len));
		if (!codec.process(buffer, offset, len, finish)) {
			throw new IOException("bad base-64");
		}
		out.write(codec.buffer, 0, codec.bytesProduced);
	}

	private byte[] ensureCapacity(byte[] buf, int capacity) {
		if (buf == null || buf.length < capacity) {
			buf = new byte[capacity];
		}
		return buf;
	}

}
