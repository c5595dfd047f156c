/*
 * Hour-and-minute setting held in two separate channels, both registered at construction. Incoming
 * updates are routed by channel name into integers. setTime writes the two channels one after the
 * other, and getBundle packs the channels, current values and label into an Android Bundle.
 */
package pl.ixmevan.remote.menu.model;

import android.os.Bundle;

import java.util.Locale;
import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class Time extends AbstractMenuControl {

    private String channelHour, channelMinute;
    private int hour, minute;

    public Time(ConnectionManager connection, Map<String, String> properties) {
        super(connection, properties);
        channelHour = properties.get("hour");
        channelMinute = properties.get("minute");
        register(this, channelHour);
        register(this, channelMinute);
    }

    @Override
    public void onStateChange(String s, String value) {
        if (s != null) {
            // A value that does not parse becomes 0.
            if (s.equals(channelHour)) hour = parseInt(value, 0);
            if (s.equals(channelMinute)) minute = parseInt(value, 0);
        }
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public String getText() {
        // Locale.ENGLISH keeps the digits ASCII, and 9 and 5 format as 09:05.
        return String.format(Locale.ENGLISH, "%02d:%02d", hour, minute);
    }

    public void setTime(int hour, int minute) {
        send(channelHour, Integer.toString(hour));
        send(channelMinute, Integer.toString(minute));
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("channelHour", channelHour);
        bundle.putString("channelMinute", channelMinute);
        bundle.putInt("hour", hour);
        bundle.putInt("minute", minute);
        bundle.putString("label", label);
        return bundle;
    }
}
