/*
 * Labelled control that also keeps camera settings built from the same attribute map; the factory
 * shows it through CameraLinkView.
 */
package pl.ixmevan.remote.menu.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.remote.CameraSettings;

public class Camera extends AbstractMenuControl {
    private CameraSettings cameraSettings;

    public Camera(ConnectionManager connectionManager, Map<String, String> attrs) {
        super(connectionManager, attrs);
        cameraSettings = new CameraSettings(attrs);
    }

    public CameraSettings getCameraSettings() {
        return cameraSettings;
    }

}
