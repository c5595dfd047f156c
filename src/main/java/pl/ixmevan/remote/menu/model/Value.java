/*
 * Numeric menu value stored raw and shown as (offset + raw) * scale, with a fixed count of
 * decimals and an optional unit, all taken from properties. Setting reverses this mapping: the
 * target is clamped to valueMin..valueMax, turned back into a raw integer and sent on the channel.
 */
package pl.ixmevan.remote.menu.model;

import java.util.Locale;
import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.remote.util.TextEditable;

public class Value extends Text implements TextEditable {

    protected String unit;
    protected float value, offset, scale;
    protected int decPlaces;
    protected Float valueMin, valueMax;
    protected boolean readOnly;

    public Value(ConnectionManager connection, Map<String, String> properties) {
        super(connection, properties);
        unit = properties.get("unit");
        offset = parseFloat(properties, "baseValue", 0.0f);
        scale = parseFloat(properties, "scale", 1.0f);
        decPlaces = parseInt(properties, "decPlaces", 0);
        valueMin = parseFloat(properties, "valueMin", null);
        valueMax = parseFloat(properties, "valueMax", null);
        readOnly = "true".equals(properties.get("readonly"));
    }

    @Override
    public void onStateChange(String s, String val) {
        try {
            value = Float.parseFloat(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String formatValue(float val, boolean freeOfUnit) {
        StringBuffer sb = new StringBuffer();
        // With offset 0, scale 0.5, decPlaces 1 and raw 7, this gives 3.5 before the unit.
        sb.append(String.format(Locale.ENGLISH, "%." + decPlaces + "f", (offset + val) * scale));
        if (unit != null && !freeOfUnit)
            sb.append(unit);
        return sb.toString();
    }

    @Override
    public String getText() {
        return formatValue(value, false);
    }

    public boolean isAdjustable() {
        return !readOnly && channel != null && valueMin != null && valueMax != null;
    }

    @Override
    public String getValueText() {
        return formatValue(value, true);
    }

    public void setValue(float valueAbsolute) {
        // valueMin and valueMax are unboxed here, so both must be set, as isAdjustable requires.
        // With scale 0.5 and offset 0, a target of 3.5 is sent as raw 7.
        float currentValue = Math.max(Math.min(valueAbsolute, valueMax), valueMin);
        int setValue = Math.round(currentValue/scale - offset);
        send(channel, Integer.toString(setValue));
    }

    public float getValue() {
        return (value + offset) * scale;
    }

    @Override
    public void setValueText(String text) {
        // Non-numeric text makes Float.valueOf throw NumberFormatException before anything is
        // sent.
        setValue(Math.max(Math.min(Float.valueOf(text), valueMax), valueMin));
    }

    @Override
    public Float getMinValue() {
        return valueMin;
    }

    @Override
    public Float getMaxValue() {
        return valueMax;
    }

}
