/*
 * Menu container with no behaviour of its own beyond what AbstractMenuContainer builds from the
 * connection and properties.
 */
package pl.ixmevan.remote.menu.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class Visualisation extends AbstractMenuContainer {

    public Visualisation(ConnectionManager connection, Map<String, String> properties) {
        super(connection, properties);
    }

}
