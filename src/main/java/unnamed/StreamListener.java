/*
 * Receives start once per poll tick, then dispatch for each parsed message.
 */
package unnamed;

public interface StreamListener {

	void start();
	
	void dispatch(Message message);
}
