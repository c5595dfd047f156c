/*
 * Models a numeric control that holds a raw value received from the connection and shows it as
 * gain * (offset + raw), with an optional prefix, suffix and decimal pattern. Edits go the other
 * way: setValue clamps to the min and max attributes, undoes gain and offset, and sends the raw
 * number on the control's channel. Editing is possible only when the control is not read-only and
 * has a channel and both bounds.
 */
package pl.ixmevan.screen.model;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.remote.util.TextEditable;

public class Value extends Text implements TextEditable {

    private float value;

    protected String suffix;
    protected String prefix;
    protected String format;
    protected Float gain;
    protected int offset;

    protected DecimalFormat fmt;

    private Integer valueMin;

    private Integer valueMax;

    protected boolean readOnly;

    public Value(ConnectionManager cnx, Map<String, String> attrs) {
        super(cnx, attrs);

        this.suffix = attrs.get("suffix");
        this.prefix = attrs.get("prefix");
        this.format = attrs.get("format");
        this.gain = parseFloat(attrs, "gain", 1F);
        this.offset = parseInt(attrs, "offset", 0);

        // An empty format attribute counts as absent, so the default pattern applies.
        if ("".equals(format)) {
            format = null;
        }
        // The English locale fixes the decimal separator to a dot whatever the device locale; with
        // the default pattern "0.0", 3.14 shows as 3.1.
        fmt = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);

        fmt.applyPattern(format == null ? "0.0" : format);

        this.valueMin = parseInt(attrs, "min", null);
        this.valueMax = parseInt(attrs, "max", null);

        this.readOnly = "true".equals(attrs.get("readonly"));
    }

    public float parseValue(String value) {
        return Float.valueOf(value);
    }

    public String formatValue(float value, boolean noformat) {
        StringBuffer buf = new StringBuffer();
        if (prefix != null && !noformat) {
            buf.append(prefix);
        }
        buf.append(fmt != null ? fmt.format(getValue()) : getValue());
        if (suffix != null && !noformat) {
            buf.append(suffix);
        }
        return buf.toString();
    }

    @Override
    public void onStateChange(String id, String value) {
        this.value = parseValue(value);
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

    public void setValue(float value) {
        value = Math.min(value, valueMax);
        value = Math.max(value, valueMin);

        // This inverts getValue: with gain 2 and offset 5, a display value of 30 becomes 30 / 2 -
        // 5 = 10 raw, which getValue maps back to 2 * (5 + 10) = 30.
        value = ((value / gain) - offset);

        send(channel, Float.toString(value));
    }

    public float getValue() {
        return gain * (offset + value);
    }

    @Override
    public void setValueText(String value) {
        setValue(parseValue(value));
    }

    @Override
    public Float getMinValue() {
        return (float) valueMin;
    }

    @Override
    public Float getMaxValue() {
        return (float) valueMax;
    }

}
