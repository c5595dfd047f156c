/*
 * Event carrying a received packet and its sender address; the connector leaves session and server
 * unset.
 */
package pl.ixmevan.dea;

import pl.ixmevan.dea.server.DEAServer;
import pl.ixmevan.dea.session.DEASession;
import pl.ixmevan.events.Event;

public class DEAPacketEvent extends Event {

	public DEAPacket packet;
	public DEAAddress address;

	public DEASession session;
	public DEAServer server;

	public DEAPacketEvent(String type) {
		super(type);
	}

}
