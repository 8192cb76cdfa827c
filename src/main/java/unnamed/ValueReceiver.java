package unnamed;

/**
 * An interface for receiving data into an object.
 *
 */
public interface ValueReceiver {
	
	/**
	 * Takes any Object, so implementations decide which types they accept.
	 */
	public void receive(Object object);

}
