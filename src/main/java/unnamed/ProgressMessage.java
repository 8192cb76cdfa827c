/*
 * The payload is the percent, a tab, then the name; for example, 42, a tab, then upload gives
 * percent 42 and name upload.
 */
package unnamed;

public class ProgressMessage implements Message {

	public final String name;
	public final int percent;

	public ProgressMessage(byte[] data, int offs, int len) {
		String parts[] = (new String(data, offs, len)).split("\t");
		percent = Integer.parseInt(parts[0]);
		name = parts[1];
	}

}
