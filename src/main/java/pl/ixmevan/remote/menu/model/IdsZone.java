/*
 * Zone status and arming control. It listens on a zone channel and sends arm or disarm requests,
 * with a pin code, to a separate channel; both are numbered by the num attribute, which defaults
 * to 0. The status is a bit set of the flags below.
 */
package pl.ixmevan.remote.menu.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class IdsZone extends AbstractMenuControl {
    public static final int ARMED = 0x01;
    public static final int ENTRY = 0x02;
    public static final int EXIT = 0x04;
    public static final int BLOCKED = 0x08;
    public static final int ALARM = 0x10; // Pamiec alarmu
    public static final int FIRE = 0x20;  // Pamiec pozaru

    private String sendChannel;
    private int zone;
    private int status;

	public IdsZone(ConnectionManager connectionManager, Map<String, String> attrs) {
		super(connectionManager, attrs);

        // Any channel from the attributes is replaced. For example, num 3 listens on IDS.zone.3
        // and sends to IDS.armed.3.
        zone = parseInt(attrs, "num", 0);
        channel = "IDS.zone." + zone;
        sendChannel = "IDS.armed." + zone;
		register(this, channel);
	}

	@Override
	public void onStateChange(String channel, String value) {
        status = parseInt(value, 0);
    }

	public boolean isArmed() {
        // Mask 7 covers ARMED, ENTRY and EXIT. A zone in its entry or exit phase therefore also
        // counts as armed, and action will disarm it.
        return ((status & 7) != 0);
	}

	public void arm(String code) {
        send(sendChannel, "on;pin:" + code);
    }

    public void unarm(String code) {
        send(sendChannel, "off;pin:" + code);
    }

    public void action(String code) {
	    if (isArmed()) {
	        unarm(code);
        } else {
            arm(code);
        }
    }

    public int getStatus() {
        return status;
    }

    public String getDescription() {
        // Flags are checked in a fixed priority. Status 0x11 (ARMED and ALARM) reads "ALARM", and
        // 0x03 (ARMED and ENTRY) reads "entry".
        if ((status & ENTRY) != 0) {
            return "entry";
        } else if ((status & EXIT) != 0) {
            return "exit";
        } else if ((status & ALARM) != 0) {
            return "ALARM";
        } else if ((status & FIRE) != 0) {
            return "FIRE";
        } else if ((status & ARMED) != 0) {
            return "armed";
        } else {
            return "unarmed";
        }
    }
}
