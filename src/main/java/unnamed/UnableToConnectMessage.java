/*
 * Holds the connection failure reason, decoded from the payload with the default charset.
 */
package unnamed;

public class UnableToConnectMessage implements Message {

	public final String reason;
	
	public UnableToConnectMessage(byte[] data, int offs, int len) {
		reason = new String(data, offs, len);
	}

}
