/*
 * Event carrying a remote command's message with its sender address and session; the event type
 * holds the channel, such as CMD_MESSAGE.
 */
package pl.ixmevan.dea.command;

import pl.ixmevan.dea.DEAAddress;
import pl.ixmevan.dea.session.DEASession;
import pl.ixmevan.events.Event;

public class DEACommandEvent extends Event {
	
	public static final String CMD_MESSAGE = "C.REMOTE.message";

	public String message;
	public DEAAddress address;
	public DEASession session;

	public DEACommandEvent(String type, String message, DEAAddress da, DEASession session) {
		super(type);
		this.message = message;
		this.address = da;
		this.session = session;
	}

}
