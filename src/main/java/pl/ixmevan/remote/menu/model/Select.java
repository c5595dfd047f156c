/*
 * Models a selection control whose checked options follow a comma-separated state value from the
 * connection. onStateChange turns that value into a set and marks every existing option against
 * it. addOption applies the same set to options added later, so it does not matter which comes
 * first. getText lists the short labels of the checked options.
 */
package pl.ixmevan.remote.menu.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class Select extends AbstractMenuControl {

    final ArrayList<Option> options = new ArrayList<>();
    final boolean multi, required, readOnly;
    /**
     * Last received selection as a set of strings; it stays null until the first state change
     * reaches onStateChange.
     */
    private HashSet<String> set;

    public Select(ConnectionManager connection, Map<String, String> properties) {
        super(connection, properties);
        multi = "true".equals(properties.get("multiple"));
        required = "true".equals(properties.get("required"));
        readOnly = "true".equals(properties.get("readonly"));
    }

    public String getText() {
        StringBuffer sb = new StringBuffer();
        boolean isFirst = true;
        for (Option option : options) {
            if (option.isChecked()) {
                // The space goes before every checked label but the first, so the text has no
                // leading or trailing separator.
                if (!isFirst) sb.append(" ");
                sb.append(option.getShort());
                isFirst = false;
            }
        }
        return sb.toString();
    }

    public void addOption(Option option) {
        option.setChecked(set);
        options.add(option);
        updateView();
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    @Override
    public void onStateChange(String s, String val) {
        set = new HashSet<>();
        // Duplicate entries collapse in the set; an empty value yields a set holding one empty
        // string.
        for (String s1 : val.split(",")) set.add(s1);
        if (options != null) for (Option option : options) option.setChecked(set);
    }

    public boolean isMulti() {
        return multi;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isAdjustable() {
        return !readOnly;
    }

    public void set(String option) {
        send(channel, option);
    }

}
