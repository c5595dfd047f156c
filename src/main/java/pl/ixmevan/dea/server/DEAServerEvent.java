/*
 * Event that carries a server or a peer connection for the provider's connect, disconnect and
 * found notifications; FOUND uses the type string "checked".
 */
package pl.ixmevan.dea.server;

import pl.ixmevan.dea.DEAConnection;
import pl.ixmevan.events.Event;

public class DEAServerEvent extends Event {

    public static final String DISCONNECTED = "disconnected";
    public static final String CONNECTED = "connected";
    public static final String FOUND = "checked";

    public DEAServer server;
    public DEAConnection node;

    public DEAServerEvent(String type) { super(type); }

}
