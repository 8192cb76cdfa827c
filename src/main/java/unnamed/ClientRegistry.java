package unnamed;

import java.util.HashSet;
import java.util.Set;

/**
 * Registry containing a bunch of LifecycleClient objects.
 *
 */
public class ClientRegistry {
	
	/**
	 * The clients in this registry.
	 */
	final Set<LifecycleClient> clients = new HashSet<LifecycleClient>();
	
	/**
	 * Detach all clients in this registry.
	 */
	public void detachAll() {
		// Callbacks run while the lock is held. The set is cleared only after every client has
		// been told.
		synchronized (clients) {
			for (LifecycleClient client : clients) {
				client.onDetach();
			}
			clients.clear();
		}
	}
	
	/**
	 * Detach a specific client in this registry.
	 * @param client The client to detach.
	 */
	public void detach(LifecycleClient client) {
		synchronized (clients) {
			// onDetach is called even for a client that was never attached.
			client.onDetach();
			clients.remove(client);
		}
	}
	
	/**
	 * Attach a client to this registry.
	 * @param client The client to attach
	 */
	public void attach(LifecycleClient client) {
		if (client == null) {
			AnalyticsHelper.logError("BIND", "null == client");
		} else {
			synchronized (clients) {
				client.onAttach();
				// A client already present gets onAttach again, but the set keeps one entry.
				clients.add(client);
			}
		}
	}

}
