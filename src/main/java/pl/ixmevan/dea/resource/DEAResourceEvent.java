/*
 * Event announcing a resource change; UPDATED is dispatched with the changed path and session when
 * a notify packet arrives.
 */
package pl.ixmevan.dea.resource;

import pl.ixmevan.dea.session.DEASession;
import pl.ixmevan.events.Event;

public class DEAResourceEvent extends Event {
	
	public static final String UPDATED = "updated";

	public String path;
	public DEASession session;

	public DEAResourceEvent(String type) {
		super(type);
	}

	public DEAResourceEvent(String type, String path, DEASession session) {
		super(type);
		this.path = path;
		this.session = session;
	}

}
