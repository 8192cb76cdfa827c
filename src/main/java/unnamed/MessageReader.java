/*
 * Parses one batch from a DataSource into a list of messages. readAll loads the bytes and walks
 * the records with a cursor, validating each length with checkLength. It turns each type name into
 * a MessageType and has MessageFactory build the message from the payload slice. A null source or
 * an empty batch returns an empty list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.obdarix.util.periodic.Messages.MessageType;

public class MessageReader {

	protected final DataSource source;
	
	public MessageReader(DataSource source) {
		this.source = source;
	}
	
	public List<Message> readAll() throws Exception {
		final List<Message> list = new ArrayList<Message>();
		if (source != null) {
			final byte data[] = source.load();
			final int len = data.length;
			if (len != 0) {
				int pos = 0;
				// each record: length-prefixed type name, then length-prefixed payload
				while (pos < len) {
					Message message = null;

					// A record of type Info with payload hi takes 4+4+4+2 = 14 bytes: pos moves 0,
					// 4, 8, 12, 14.
					int strLen = checkLength(ByteUtils.readInt(data, pos), pos + 4, len);
					pos += 4;
					String strType = new String(data, pos, strLen);
					pos += strLen;
					// An unknown name makes valueOf throw IllegalArgumentException, which ends the
					// whole read with no list returned.
					final MessageType type = MessageType.valueOf(strType);

					int msgLen = checkLength(ByteUtils.readInt(data, pos), pos + 4, len);
					pos += 4;
					message = MessageFactory.create(type, data, pos, msgLen);
					pos += msgLen;

					// Types the factory does not map come back null and are skipped.
					if (message != null) {
						list.add(message);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Rejects negative lengths and any that run past end; using end - pos avoids overflow in pos +
	 * length. With end 14 and pos 8, length 6 passes and length 7 throws.
	 */
	private static int checkLength(final int length, final int pos, final int end) {
		if (length < 0 || pos > end || length > end - pos) {
			throw new IllegalArgumentException("Invalid record length: " + length);
		}
		return length;
	}
}
