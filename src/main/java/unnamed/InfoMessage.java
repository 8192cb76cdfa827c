/*
 * Holds informational text, decoded from the payload slice with the default charset.
 */
package unnamed;

public class InfoMessage implements Message {

	public final String text;
	
	public InfoMessage(byte[] data, int offs, int len) {
		text = new String(data, offs, len);
	}

}
