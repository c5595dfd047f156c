/*
 * Container that groups child controls under a label; SectionView renders it.
 */
package pl.ixmevan.remote.menu.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class Section extends AbstractMenuContainer {

    public Section(ConnectionManager connectionManager, Map<String, String> attrs) {
        super(connectionManager, attrs);
    }
}
