/*
 * A Message type that carries no data, so only its class distinguishes it.
 */
package unnamed;

public class DoneMessage implements Message {

	public DoneMessage() {
	}

}
