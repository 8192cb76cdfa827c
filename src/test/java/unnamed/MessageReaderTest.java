/*
 * Builds byte batches in the framing the class comment names, hands each batch to MessageReader
 * through a DataSource, and checks the decoded Message list. The helper record frames one record,
 * concat joins records into one batch, and read wraps a batch in an anonymous DataSource before
 * calling readAll. The tests cover three cases: a mixed batch decoded in order with an
 * unknown-but-tolerated type skipped, an empty or null source, and batches whose tail is
 * malformed, where the whole read fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Framing of a batch: [len][type name][len][payload] records, big-endian lengths. */
@RunWith(RobolectricTestRunner.class)
public class MessageReaderTest {

	/**
	 * The type length written is the char count, and writeBytes writes only the low byte of each
	 * char, so the frame is right only for single-byte type names. For example, record("Done", new
	 * byte[0]) gives 4 + 4 + 4 = 12 bytes.
	 */
	private static byte[] record(String type, byte[] payload) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(type.length());
		out.writeBytes(type);
		out.writeInt(payload.length);
		out.write(payload);
		return bytes.toByteArray();
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			bytes.write(part, 0, part.length);
		}
		return bytes.toByteArray();
	}

	/**
	 * The source returns the same array on every load, so readAll sees exactly the batch the test
	 * built.
	 */
	private static List<Message> read(final byte[] batch) throws Exception {
		return new MessageReader(new DataSource() {
			@Override
			public byte[] load() {
				return batch;
			}
		}).readAll();
	}

	@Test
	public void readsEveryRecordOfABatchInOrder() throws Exception {
		// A 2×1 bitmap compressed to PNG gives real image bytes for the Boxes payload, so the
		// reader's image decoding can be checked by width later.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ByteArrayOutputStream box = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(box);
		// The Boxes payload layout: a box count, then per box the label length and label, then the
		// image length and image bytes.
		out.writeInt(1);
		out.writeInt(3);
		out.writeBytes("cat");
		out.writeInt(png.size());
		png.writeTo(out);
		// There are five records in and four messages out; the Progress payload "42\tupload" comes
		// back split at the tab into percent 42 and name "upload".
		List<Message> messages = read(concat(
				record("Progress", "42\tupload".getBytes()),
				record("Done", new byte[0]),
				record("NeedKey", new byte[0]),
				record("Url", "http://host/x".getBytes()),
				record("Boxes", box.toByteArray())));

		// NeedKey has no message class and is skipped
		assertEquals(4, messages.size());
		ProgressMessage progress = (ProgressMessage) messages.get(0);
		assertEquals(42, progress.percent);
		assertEquals("upload", progress.name);
		assertTrue(messages.get(1) instanceof DoneMessage);
		assertEquals("http://host/x", ((UrlMessage) messages.get(2)).url);
		BoxesMessage boxes = (BoxesMessage) messages.get(3);
		assertEquals(1, boxes.boxes.size());
		assertEquals("cat", boxes.boxes.get(0).label);
		assertEquals(2, boxes.boxes.get(0).bitmap.getWidth());
	}

	@Test
	public void anEmptyBatchOrNoSourceGivesNoMessages() throws Exception {
		assertTrue(read(new byte[0]).isEmpty());
		// A null DataSource is read as an empty batch, not as an error.
		assertTrue(new MessageReader(null).readAll().isEmpty());
	}

	@Test
	public void aBadRecordLosesTheWholeBatch() throws Exception {
		byte[] done = record("Done", new byte[0]);
		byte[] truncated = record("Url", "http://host".getBytes());
		// Every bad batch starts with a valid Done record, so the test shows a good record ahead
		// of the fault is not returned either. The cases are an unknown type name, a Url record
		// cut one byte short of its declared payload length, and two malformed tails.
		byte[][] bad = {
				concat(done, record("Unknown", new byte[0])),
				concat(done, java.util.Arrays.copyOf(truncated, truncated.length - 1)),
				concat(done, new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff }),
				concat(done, record("Boxes", new byte[] { 0, 0, 0, 1, 0, 0, 0, 9, 'x' })) };
		// fail throws an AssertionError, which the IllegalArgumentException catch does not
		// swallow, so a batch that reads without error fails the test.
		for (byte[] batch : bad) {
			try {
				read(batch);
				fail("read a bad batch");
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
