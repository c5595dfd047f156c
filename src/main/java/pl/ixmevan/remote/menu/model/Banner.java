/*
 * Labelled control with no state or behaviour beyond its base class; BannerView renders it.
 */
package pl.ixmevan.remote.menu.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class Banner extends AbstractMenuControl {
    public Banner(ConnectionManager connectionManager, Map<String, String> attrs) {
        super(connectionManager, attrs);
    }
}
