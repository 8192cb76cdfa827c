/*
 * Holds the URL text, decoded from the payload slice with the default charset.
 */
package unnamed;

public class UrlMessage implements Message {

	public final String url;
	
	public UrlMessage(byte[] data, int offs, int len) {
		url = new String(data, offs, len);
	}

}
