/*
 * Colour light driven by three separate red, green and blue channels, each carrying a level from 0
 * to 100. It converts those levels to and from Android colour ints with components from 0 to 255.
 * It takes colours pushed by a reactive stream, and it can be saved to and rebuilt from a Bundle.
 * A missing colour attribute leaves that channel unregistered.
 */
package pl.ixmevan.remote.menu.model;

import android.graphics.Color;
import android.os.Bundle;

import io.reactivex.functions.Consumer;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class RGB extends AbstractMenuControl implements Consumer<Integer> {

    private String channelR;
    private String channelG;
    private String channelB;

    public RGB(ConnectionManager connectionManager, Bundle attrs) {
        this(connectionManager, bundleToMap(attrs));
    }

    public RGB(ConnectionManager connectionManager, Map<String, String> attrs) {
        super(connectionManager, attrs);

        channelR = attrs.get("red");
        channelG = attrs.get("green");
        channelB = attrs.get("blue");

        if (channelR != null) {
            register(this, channelR);
        }

        if (channelG != null) {
            register(this, channelG);
        }

        if (channelB != null) {
            register(this, channelB);
        }
    }

    /**
     * Mirrors the constructor and releases only the channels that were registered.
     */
    public void unregister() {
        if (channelR != null) {
            unregister(this, channelR);
        }

        if (channelG != null) {
            unregister(this, channelG);
        }

        if (channelB != null) {
            unregister(this, channelB);
        }
    }

    private int from100to255(String channel) {
        // An absent or unparsable state counts as 0. A level of 50 becomes round(127.5) = 128.
        return Math.round(parseInt(getState(channel), 0) * 255f / 100f);
    }

    private String from255to100(int value) {
        // Inverse of the scaling above: 128 becomes round(50.2) = 50. Every whole level from 0 to
        // 100 survives the round trip.
        return Integer.toString(Math.round(value * 100f / 255));
    }

    public int getColor() {
        return Color.argb(255, from100to255(channelR), from100to255(channelG), from100to255(channelB));
    }

    /**
     * Sends three separate commands, in red, green, blue order.
     */
    public void set(int r, int g, int b) {
        send(channelR, from255to100(r));
        send(channelG, from255to100(g));
        send(channelB, from255to100(b));
    }

    /**
     * Splits the colour into its hue at full brightness and its brightness in percent. Levels 50,
     * 0, 0 give the colour (128, 0, 0), a brightness of round(50.2) = 50, and the returned colour
     * (255, 0, 0).
     */
    public int[] getColorAndValue() {
        float[] hsv = new float[3];
        Color.colorToHSV(getColor(), hsv);
        int value = Math.round(hsv[2] * 100);
        hsv[2] = 1;
        return new int[] {Color.HSVToColor(hsv), value};
    }

    public void setColor(int color) {
        set(Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    public void accept(Integer value) {
        setColor(value);
    }

    /**
     * Uses the same keys the map constructor reads; the channel attribute is not saved.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("label", label);
        bundle.putString("red", channelR);
        bundle.putString("green", channelG);
        bundle.putString("blue", channelB);
        return bundle;
    }

}
