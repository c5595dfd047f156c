/*
 * Dim light whose short press jumps between its two limits. With min 0 and max 100, a level of 40
 * sends 0 and a level of 0 sends 100.
 */
package pl.ixmevan.remote.menu.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class DimLightMinMax extends DimLight {

    public DimLightMinMax(ConnectionManager connectionManager, Map<String, String> attrs) {
        super(connectionManager, attrs);
    }

    @Override
    public void actionHit() {
        send(channel, Integer.toString(value > min ? min : max));
    }
}
