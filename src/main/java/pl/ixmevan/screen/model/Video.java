/*
 * Screen control for a video element that keeps the owning screen's id and camera settings built
 * from the same attribute map as the control itself.
 */
package pl.ixmevan.screen.model;

import java.util.HashMap;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.remote.CameraSettings;

public class Video extends AbstractScreenControl {

    public String screenId;

    private CameraSettings cameraSettings;

    public Video(ConnectionManager cnx, HashMap<String, String> attrs, String screenId) {
        super(cnx, attrs);
        this.screenId = screenId;
        this.cameraSettings = new CameraSettings(attrs);
    }

    public CameraSettings getCameraSettings() {
        return cameraSettings;
    }

}
