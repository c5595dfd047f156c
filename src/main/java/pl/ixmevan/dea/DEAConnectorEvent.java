/*
 * Event names the connector dispatches for socket start and stop, each received or sent datagram,
 * and send failures.
 */
package pl.ixmevan.dea;

import pl.ixmevan.events.Event;

public class DEAConnectorEvent extends Event {

	public final static String FAILED = "fail";
	public final static String RX = "rx";
	public final static String TX = "tx";
	public static final String STARTED = "started";
	public static final String STOPPED = "stopped";

	public DEAConnectorEvent(String event) {
		super(event);
	}

}
