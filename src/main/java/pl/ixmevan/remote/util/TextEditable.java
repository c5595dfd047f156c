package pl.ixmevan.remote.util;

/**
 * A control whose value is edited as text within [getMinValue(), getMaxValue()].
 */
public interface TextEditable {
    String getValueText();

    void setValueText(String text);

    Float getMinValue();

    Float getMaxValue();
}
