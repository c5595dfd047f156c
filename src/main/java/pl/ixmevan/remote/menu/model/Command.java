/*
 * A single command whose text is built once, when it is constructed, from a channel and
 * attributes; Commands joins several of these into one message.
 */
package pl.ixmevan.remote.menu.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.remote.AbstractControl;

public class Command extends AbstractControl {

    private String value;

    public Command(ConnectionManager connectionManager, String channel, Map<String, String> attrs) {
        super(connectionManager);
        value = buildXmlCommand(channel, attrs);
    }

    public String getValue() {
        return value;
    }
}
