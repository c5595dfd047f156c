/*
 * Dimmable light bound to one channel. It tracks the last reported level within min and max and
 * turns button gestures into commands. A short press toggles on or off, holding starts a ramp
 * whose direction depends on the level, and release stops it. setValue only sends a level; the
 * stored value changes only when a state update arrives.
 */
package pl.ixmevan.remote.menu.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.screen.view.ActionListener;

public class DimLight extends AbstractMenuControl implements ActionListener {

    private static final String RAMP_UP = "on;ramp:8";
    private static final String RAMP_DOWN = "off;ramp:8";

    protected int value;
    protected int min;
    protected int max;
    protected int step;
    private boolean isUp;

    public DimLight(ConnectionManager connectionManager, Map<String, String> attrs) {
        super(connectionManager, attrs);
        min = getInt(attrs.get("valueMin"), 0);
        max = getInt(attrs.get("valueMax"), 100);
        step = getInt(attrs.get("step"), 1);
        // Only a zero step is replaced; negative steps pass through unchanged.
        if (step == 0) {
            step = 1;
        }
        // Without a channel attribute, the channel comes from the output attribute instead. It is
        // registered here because the base class skipped registration.
        if (channel == null) {
            channel = lcnChannel(attrs, "output");
            register(this, channel);
        }
    }

    @Override
    public void onStateChange(String channel, String value) {
        // An unparsable value counts as 0 before clamping. For example, with min 10 and max 90,
        // "abc" gives 10 and "150" gives 90.
        this.value = Math.max(min, Math.min(max, parseInt(value, 0)));
    }

    public String getText() {
        return String.valueOf(value);
    }

    @Override
    public void actionHit() {
        send(channel, value == 0 ? "on" : "off");
    }

    @Override
    public void actionMake() {
        // At 0 the ramp goes up, at max it goes down, and otherwise it reverses the last
        // direction. isUp starts false, so the first hold at a middle level ramps up.
        if (value == 0) isUp = true; else
        if (value == max) isUp = false; else
            isUp = !isUp;
        send(channel, isUp ? RAMP_UP : RAMP_DOWN);
    }

    @Override
    public void actionBreak() {
        send(channel, "stop");
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        send(channel, Integer.toString(value));
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getStep() {
        return step;
    }

}
