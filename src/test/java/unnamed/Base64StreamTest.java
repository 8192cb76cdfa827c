/*
 * Round-trips random data through Base64OutputStream and Base64InputStream, writing in uneven
 * pieces and reading through a small buffer. The text is checked against the MIME and URL-safe
 * encoders of java.util.Base64. The input stream's encoding mode must give the same bytes as the
 * output stream. The decoder must skip line breaks and must reject bad padding.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.junit.Test;

/** Base64 streams over ByteEncoder; flags as android.util.Base64 (1 NO_PADDING, 2 NO_WRAP, 8 URL_SAFE). */
public class Base64StreamTest {

	private static byte[] data(int length) {
		byte[] data = new byte[length];
		// The generator is seeded with the length, so every run gets the same bytes.
		new Random(length).nextBytes(data);
		return data;
	}

	/** Writes in uneven pieces, so groups of three bytes span writes. */
	private static byte[] encode(byte[] data, int flags) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = new Base64OutputStream(bytes, flags);
		int pos = 0;
		// piece % 7 + 1 cycles the sizes 1 to 7 and then starts over (7 % 7 + 1 = 1).
		for (int piece = 1; pos < data.length; piece = piece % 7 + 1) {
			int n = Math.min(piece, data.length - pos);
			// A piece of one byte goes through write(int), so both write methods are exercised.
			if (n == 1) {
				out.write(data[pos]);
			} else {
				out.write(data, pos, n);
			}
			pos += n;
		}
		// Closing the stream writes out the last partial group of the encoding.
		out.close();
		return bytes.toByteArray();
	}

	private static byte[] decode(byte[] text, int flags) throws IOException {
		InputStream in = new Base64InputStream(new ByteArrayInputStream(text), flags);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A 5-byte buffer doesn't divide into groups of 3 or 4, so decoded groups span reads.
		byte[] buffer = new byte[5];
		int n;
		while ((n = in.read(buffer, 0, buffer.length)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	@Test
	public void roundTripsEveryLengthAndFlag() throws IOException {
		// No flags, then no padding with no wrap, URL-safe with no wrap, and all three together.
		int[] flagSets = { 0, 1 | 2, 8 | 2, 8 | 1 | 2 };
		for (int length = 0; length < 200; length++) {
			byte[] data = data(length);
			for (int flags : flagSets) {
				byte[] text = encode(data, flags);
				assertArrayEquals("length " + length + " flags " + flags, data, decode(text, flags));
			}
			// the default output is standard MIME Base64: lines of 76 and a final line break
			String expected = java.util.Base64.getMimeEncoder().encodeToString(data).replace("\r\n", "\n");
			// Empty input encodes to nothing, not even a line break.
			assertEquals(length == 0 ? "" : expected + "\n", new String(encode(data, 0)));
			assertEquals(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data),
					new String(encode(data, 8 | 1 | 2)));
		}
	}

	@Test
	public void encodingThroughTheInputStreamMatchesTheOutputStream() throws IOException {
		byte[] data = data(1000);
		// The third argument set to true makes the input stream encode, so its bytes must match
		// encode(data, 0).
		InputStream in = new Base64InputStream(new ByteArrayInputStream(data), 0, true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			bytes.write(b);
		}
		assertArrayEquals(encode(data, 0), bytes.toByteArray());
	}

	@Test
	public void decodingSkipsLineBreaksAndRefusesBadPadding() throws IOException {
		// CRLF and LF inside or after the text are skipped, and "aGVsbG8=" decodes to "hello".
		assertEquals("hello", new String(decode("aGVs\r\nbG8=\n".getBytes(), 0)));
		// Text without its padding still decodes.
		assertEquals("hello", new String(decode("aGVsbG8".getBytes(), 0)));
		// Each of these strings must make decoding throw IOException.
		for (String bad : new String[] { "aGVsbG8=x", "a===", "aGVsb", "aGVsbG=" }) {
			try {
				decode(bad.getBytes(), 0);
				fail("decoded " + bad);
			} catch (IOException expected) {
			}
		}
	}
}
