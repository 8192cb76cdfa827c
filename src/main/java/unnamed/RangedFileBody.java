/*
 * A multipart file body that sends only a byte range of a file, reports that range as its content
 * length, and streams it in 64 KiB chunks.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.http.entity.mime.content.FileBody;

public class RangedFileBody extends FileBody {

	private final long offset, length;

	private final File file;
	
	public RangedFileBody(File file, long offset, long length) {
		super(file);
		this.file = file;
		this.offset = offset;
		// The length is clamped to the bytes left after offset and never goes below zero: a
		// 1000-byte file with offset 900 and length 500 gives 100.
		this.length = Math.max(0, Math.min(length, file.length() - offset));
	}

	@Override
	public long getContentLength() {
		return this.length;
	}

	static final int BUFFER_SIZE = 65536;

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		final RandomAccessFile fis = new RandomAccessFile(file, "r");		
		fis.seek(this.offset);
		try {
			final byte[] bytes = new byte[RangedFileBody.BUFFER_SIZE];
			// remaining counts down by each read's size until the clamped length has been written.
			int remaining = (int) length, len;
			while (remaining > 0) {
				len = fis.read(bytes, 0, Math.min(remaining, RangedFileBody.BUFFER_SIZE));
				out.write(bytes, 0, len);
				remaining -= len;
			}
			out.flush();
		} finally {
			fis.close();
		}
	}
	
}
