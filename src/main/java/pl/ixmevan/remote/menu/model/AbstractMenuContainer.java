/*
 * Menu control that holds child controls in the order they are added; pages, sections, scenes and
 * the root menu build on it.
 */
package pl.ixmevan.remote.menu.model;

import java.util.ArrayList;
import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class AbstractMenuContainer extends AbstractMenuControl {

    /**
     * getControls hands out this same list, so callers' changes show up here.
     */
    private ArrayList<AbstractMenuControl> controls = new ArrayList<>();

    public AbstractMenuContainer(ConnectionManager connectionManager, Map<String, String> attrs) {
        super(connectionManager, attrs);
    }

    public void addControl(AbstractMenuControl control) {
        controls.add(control);
    }

    public ArrayList<AbstractMenuControl> getControls() {
        return controls;
    }
}
