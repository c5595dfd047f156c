package pl.ixmevan.remote.menu.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Map;

/**
 * One choice of a select, built from an option element's value, label and short attributes. It
 * travels to the select dialog in a Bundle, so it is Parcelable.
 */
public class Option implements Parcelable {

    private final String value;
    private final String label;
    private final String shortText;
    private boolean checked;

    public Option(Map<String, String> attrs) {
        this(attrs.get("value"), attrs.get("label"), attrs.get("short"));
    }

    private Option(String value, String label, String shortText) {
        this.value = value;
        this.label = label != null ? label : value;
        // The short text shows in the select's row; it falls back to the label.
        this.shortText = shortText != null ? shortText : this.label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getShort() {
        return shortText;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Checked when the select's state, split at commas into the set, holds this value. A null set
     * (no state yet) unchecks it.
     */
    public void setChecked(HashSet<String> set) {
        checked = set != null && set.contains(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(label);
        dest.writeString(shortText);
        dest.writeInt(checked ? 1 : 0);
    }

    public static final Creator<Option> CREATOR = new Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel in) {
            Option option = new Option(in.readString(), in.readString(), in.readString());
            option.checked = in.readInt() != 0;
            return option;
        }

        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };
}
