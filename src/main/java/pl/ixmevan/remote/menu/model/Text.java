/*
 * Menu entry showing the raw string last delivered for its channel; getText returns null until the
 * first state change arrives.
 */
package pl.ixmevan.remote.menu.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class Text extends AbstractMenuControl {

    protected String text;

    public Text(ConnectionManager connection, Map<String, String> properties) {
        super(connection, properties);
    }

    @Override
    public void onStateChange(String s, String value) {
        text = value;
    }

    public String getText() {
        return text;
    }
}
