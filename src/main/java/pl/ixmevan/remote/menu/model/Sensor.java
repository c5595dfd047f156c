/*
 * Binary indicator that reads one numeric state channel and picks an icon from it. The constructor
 * derives the channel from the sensor type and registers for it. onStateChange stores the number,
 * and isOn treats any non-zero value as on.
 */
package pl.ixmevan.remote.menu.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class Sensor extends AbstractMenuControl {

    protected int value;
    protected String iconOn, iconOff;

    public Sensor(ConnectionManager connection, Map<String, String> properties, SensorType sensorType) {
        super(connection, properties);
        iconOn = properties.get("iconOn");
        iconOff = properties.get("iconOff");
        switch (sensorType) {
            case IDS_I:
                channel = "IDS.input." + properties.get("num");
                break;
            case IDS_O:
                channel = "IDS.output." + properties.get("num");
                break;
            case BIT:
                channel = "VAR.bit." + properties.get("num");
                break;
            case RELAY:
                channel = lcnChannel(properties, "relay");
                break;
            case SENSOR:
                channel = lcnChannel(properties, "sensor");
                break;
        }
        // STATUS has no case above, so it keeps whatever channel the superclass set and is never
        // registered here.
        if (sensorType != SensorType.STATUS && channel != null)
            register(this, channel);
    }

    @Override
    public void onStateChange(String s, String val) {
        // A value that does not parse falls back to 0, so it reads as off.
        value = parseInt(val, 0);
    }

    public boolean isOn() {
        return value != 0;
    }

    public String getIconName() {
        return isOn() ? iconOn : iconOff;
    }

    public enum SensorType { IDS_I, IDS_O, BIT, RELAY, SENSOR, STATUS }
}
