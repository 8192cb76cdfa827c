/*
 * Holds the reason boxes could not be fetched, decoded with the default charset.
 */
package unnamed;

public class UnableToGetBoxesMessage implements Message {

	public final String reason;
	
	public UnableToGetBoxesMessage(byte[] data, int offs, int len) {
		reason = new String(data, offs, len);
	}

}
