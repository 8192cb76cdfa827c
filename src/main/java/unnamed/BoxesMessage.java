/*
 * Decodes a boxes payload: a count, then for each box a length-prefixed label and a
 * length-prefixed encoded image, which becomes a Bitmap. Each length is checked against the
 * payload end before its bytes are used, and boxes keep their payload order.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

public class BoxesMessage implements Message {

	public class Box {

		public String label;
		public Bitmap bitmap;
	}

	public final int count;
	public final ArrayList<Box> boxes;

	public BoxesMessage(byte[] data, int offs, int len) {
		boxes = new ArrayList<Box>();
		int pos = offs;
		final int end = offs + len;
		count = ByteUtils.readInt(data, pos);
		pos += 4;
		for (int i = 0; i < count; i++) {
			int labelLen = checkLength(ByteUtils.readInt(data, pos), pos + 4, end);
			pos += 4;
			Box box = new Box();
			box.label = new String(data, pos, labelLen);
			pos += labelLen;
			int bmpLen = checkLength(ByteUtils.readInt(data, pos), pos + 4, end);
			pos += 4;
			// decodeByteArray returns null for bytes it cannot decode, so bitmap may be null.
			box.bitmap = BitmapFactory.decodeByteArray(data, pos, bmpLen);
			pos += bmpLen;
			boxes.add(box);
		}
	}

	/**
	 * pos is where the data starts once its 4-byte prefix is skipped; comparing with end - pos
	 * avoids int overflow. With end 20 and pos 12, length 8 passes and length 9 throws.
	 */
	private static int checkLength(final int length, final int pos, final int end) {
		if (length < 0 || pos > end || length > end - pos) {
			throw new IllegalArgumentException("Invalid box length: " + length);
		}
		return length;
	}
}
