/*
 * A marker message with no payload, which MessageFactory builds for the StatusDone type.
 */
package unnamed;

public class StatusDoneMessage implements Message {

	
	public StatusDoneMessage() {
	}

}
