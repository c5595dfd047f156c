/*
 * Base for menu controls built from an attribute map. It reads the label and an optional channel,
 * and registers the control for that channel.
 */
package pl.ixmevan.remote.menu.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.remote.AbstractControl;

public abstract class AbstractMenuControl extends AbstractControl {

    protected String label;
    protected String channel;

    public AbstractMenuControl(ConnectionManager connectionManager, Map<String, String> attrs) {
        super(connectionManager);
        // A missing label reads as "".
        label = attrs.get("label") == null ? "" : attrs.get("label");
        channel = parseString(attrs, "channel");
        // Subclasses that derive their channel some other way register it themselves after this.
        if (channel != null) {
            register(this, channel);
        }
    }

    public String getLabel() {
        return label;
    }

    public String getChannel() {
        return channel;
    }

}
