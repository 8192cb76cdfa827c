/*
 * Each Codec keeps partial state between process calls, so input can arrive in chunks, with finish
 * true once at the end; after each call the caller reads bytesProduced bytes from buffer. The
 * encoder keeps up to two leftover bytes in tail and counts groups on the current line; the
 * decoder keeps an incomplete group's bits in value and its position in state.
 */
package unnamed;

/**
 * Base64 codecs that work in steps, for Base64InputStream and Base64OutputStream. Flags are those
 * of android.util.Base64: 1 no padding, 2 no line breaks, 4 CRLF line breaks, 8 URL-safe alphabet.
 */
public class ByteEncoder {

	private static final int NO_PADDING = 1;
	private static final int NO_WRAP = 2;
	private static final int CRLF = 4;
	private static final int URL_SAFE = 8;

	/** 19 groups of 4 characters make a line of 76. */
	private static final int LINE_GROUPS = 19;

	private static final byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
	private static final byte[] ALPHABET_URL_SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();

	/**
	 * process() writes its output to buffer, which must hold estimateBufferSize(len) bytes, and
	 * sets bytesProduced. It returns false for bad input.
	 */
	public static abstract class Codec {

		public byte[] buffer;
		public int bytesProduced;

		public abstract boolean process(byte[] input, int offset, int len, boolean finish);

		public abstract int estimateBufferSize(int len);
	}

	public static class Base64Encoder extends Codec {

		private final byte[] alphabet;
		private final boolean padding;
		private final boolean wrap;
		private final boolean crlf;
		private final byte[] tail = new byte[3];
		private int tailLen;
		private int groups;

		public Base64Encoder(int flags, byte[] output) {
			buffer = output;
			alphabet = (flags & URL_SAFE) == 0 ? ALPHABET : ALPHABET_URL_SAFE;
			padding = (flags & NO_PADDING) == 0;
			wrap = (flags & NO_WRAP) == 0;
			crlf = (flags & CRLF) != 0;
		}

		@Override
		public int estimateBufferSize(int len) {
			// Three bytes become four characters, a ratio of 4/3; 8/5 leaves room for line breaks,
			// and 10 covers leftover bytes, a last group, padding and a newline.
			return len * 8 / 5 + 10;
		}

		@Override
		public boolean process(byte[] input, int offset, int len, boolean finish) {
			int op = 0;
			for (int i = offset; i < offset + len; i++) {
				tail[tailLen++] = input[i];
				if (tailLen == 3) {
					// Packs three bytes into 24 bits, and each 6-bit slice from the top picks a
					// character: 'M','a','n' give 0x4D616E, read as TWFu.
					int v = ((tail[0] & 0xff) << 16) | ((tail[1] & 0xff) << 8) | (tail[2] & 0xff);
					buffer[op++] = alphabet[(v >> 18) & 0x3f];
					buffer[op++] = alphabet[(v >> 12) & 0x3f];
					buffer[op++] = alphabet[(v >> 6) & 0x3f];
					buffer[op++] = alphabet[v & 0x3f];
					tailLen = 0;
					if (wrap && ++groups == LINE_GROUPS) {
						op = newline(op);
					}
				}
			}
			if (finish) {
				if (tailLen > 0) {
					// The missing bytes count as zero bits: one leftover byte gives two characters
					// and two '=', two bytes give three characters and one '='.
					int v = ((tail[0] & 0xff) << 16) | (tailLen == 2 ? (tail[1] & 0xff) << 8 : 0);
					buffer[op++] = alphabet[(v >> 18) & 0x3f];
					buffer[op++] = alphabet[(v >> 12) & 0x3f];
					if (tailLen == 2) {
						buffer[op++] = alphabet[(v >> 6) & 0x3f];
					}
					if (padding) {
						for (int i = tailLen; i < 3; i++) {
							buffer[op++] = '=';
						}
					}
					tailLen = 0;
					groups++;
				}
				// Output with characters on its last line ends with a line break; empty input, or
				// output already ending at a line end, gets none.
				if (wrap && groups > 0) {
					op = newline(op);
				}
			}
			bytesProduced = op;
			return true;
		}

		private int newline(int op) {
			if (crlf) {
				buffer[op++] = '\r';
			}
			buffer[op++] = '\n';
			groups = 0;
			return op;
		}
	}

	public static class Base64Decoder extends Codec {

		/** Characters outside the alphabet (line breaks, spaces) are skipped. */
		private static final int SKIP = -1;
		private static final int EQUALS = -2;

		private final int[] decode = new int[256];
		/** 0-3: characters of the current group read; 4: one '=' seen after two; 5: done. */
		private int state;
		private int value;

		public Base64Decoder(int flags, byte[] output) {
			buffer = output;
			byte[] alphabet = (flags & URL_SAFE) == 0 ? ALPHABET : ALPHABET_URL_SAFE;
			java.util.Arrays.fill(decode, SKIP);
			for (int i = 0; i < alphabet.length; i++) {
				// Every other byte keeps SKIP, so it is ignored when decoding.
				decode[alphabet[i]] = i;
			}
			decode['='] = EQUALS;
		}

		@Override
		public int estimateBufferSize(int len) {
			return len * 3 / 4 + 10;
		}

		@Override
		public boolean process(byte[] input, int offset, int len, boolean finish) {
			int op = 0;
			for (int i = offset; i < offset + len; i++) {
				int d = decode[input[i] & 0xff];
				if (d == SKIP) {
					continue;
				}
				// Input after the end, or '=' before two characters of a group, is rejected.
				if (state >= 5 || (d == EQUALS && state < 2)) {
					return fail();
				}
				if (d == EQUALS) {
					// Two characters carry 12 bits, of which the top 8 make one byte; three carry
					// 18 bits, the top 16 making two bytes. After two characters a second '=' is
					// still due (state 4).
					if (state == 2) {
						buffer[op++] = (byte) (value >> 4);
						state = 4;
					} else if (state == 3) {
						buffer[op++] = (byte) (value >> 10);
						buffer[op++] = (byte) (value >> 2);
						state = 5;
					} else {
						state = 5;
					}
				} else if (state == 4) {
					return fail();
				} else {
					value = (value << 6) | d;
					if (++state == 4) {
						buffer[op++] = (byte) (value >> 16);
						buffer[op++] = (byte) (value >> 8);
						buffer[op++] = (byte) value;
						state = 0;
						value = 0;
					}
				}
			}
			if (finish) {
				// A group of one character, a missing second '=', or an earlier failure makes the
				// input bad; a group cut after two or three characters is taken without padding.
				if (state == 1 || state == 4 || state == 6) {
					return fail();
				} else if (state == 2) {
					buffer[op++] = (byte) (value >> 4);
				} else if (state == 3) {
					buffer[op++] = (byte) (value >> 10);
					buffer[op++] = (byte) (value >> 2);
				}
				state = 5;
			}
			bytesProduced = op;
			return true;
		}

		private boolean fail() {
			state = 6;
			return false;
		}
	}
}
