/*
 * Bare control bound to a connection; the constructor hands only the connection to
 * AbstractControl.
 */
package pl.ixmevan.remote.menu.model;

import java.util.HashMap;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.remote.AbstractControl;

public class Tile extends AbstractControl {

    public Tile(ConnectionManager connection, HashMap<String, String> properties) {
        super(connection);
    }
}
