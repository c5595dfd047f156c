/*
 * Container for scene controls laid out in columns, taken from the columns attribute and 1 when it
 * is absent.
 */
package pl.ixmevan.remote.menu.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class Scenes extends AbstractMenuContainer {

    private int columns;

    public Scenes(ConnectionManager connectionManager, Map<String, String> attrs) {
        super(connectionManager, attrs);
        columns = parseInt(attrs, "columns", 1);
    }

    public int getColumns() {
        return columns;
    }
}
