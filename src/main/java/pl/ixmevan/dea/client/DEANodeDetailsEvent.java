package pl.ixmevan.dea.client;

import pl.ixmevan.dea.DEAAddress;
import pl.ixmevan.events.Event;

/**
 * A null address means no direct connection is known for the node.
 */
public class DEANodeDetailsEvent extends Event{

	private ConnectionManager connectionManager;
	
	private DEAAddress conn;
	
	/**
	 * The event id is the manager's id, so listeners can match the node.
	 */
	public DEANodeDetailsEvent(ConnectionManager connectionManager, DEAAddress conn) {
		super(connectionManager.getId());
		this.connectionManager = connectionManager;
		this.conn = conn;
	}


	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}
}
