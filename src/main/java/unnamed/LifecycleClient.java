package unnamed;

/**
 * A Lifecycle client.
 *
 */
public interface LifecycleClient {
	
	/**
	 * Called when the client is attached.
	 */
	public void onAttach();
	
	/**
	 * Called when the client is detached.
	 */
	public void onDetach();

}
