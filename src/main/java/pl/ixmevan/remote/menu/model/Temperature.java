/*
 * Temperature regulator entry that tracks two channels: a setpoint (regulator or threshold) and a
 * measured current value. Each falls back to a derived LCN channel when it is not configured. It
 * reuses Value's formatting and clamping but fixes the unit and the raw scale, and it routes
 * updates by channel name. It can also fetch the current channel's history asynchronously and
 * store the items when they load.
 */
package pl.ixmevan.remote.menu.model;

import java.util.List;
import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.resource.DEAHistoryItem;
import pl.ixmevan.dea.resource.DEAHistoryResource;
import pl.ixmevan.dea.resource.LoaderListener;

public class Temperature extends Value implements LoaderListener<DEAHistoryResource> {

    private String channelCurrent;
    private int valueCurrent;
    private List<DEAHistoryItem> historyItems;
    private boolean useThreshold;

    private static final String[] tempVars = {"t", "r1", "r2"};

    public Temperature(ConnectionManager connection, Map<String, String> properties) {
        super(connection, properties);
        if (valueMin == null) valueMin = 10.0f;
        if (valueMax == null) valueMax = 30.0f;
        useThreshold = parseInt(properties, "useThreshold", 0) > 0;
        channelCurrent = properties.get("current");
        int segNo = parseInt(properties, "seg", 0);
        int nodeNo = parseInt(properties, "node", 0);
        if (channelCurrent == null) {
            // valueNum indexes tempVars, so the default 1 selects r1, 0 selects t and 2 selects
            // r2.
            String varName = tempVars[parseInt(properties, "valueNum", 1)];
            channelCurrent = String.format("LCN.value.%d.%d.%s", segNo, nodeNo, varName);
        }
        if (channel == null) {
            int regulatorNo = parseInt(properties, "num", 1);
            if (useThreshold)
                channel = String.format("LCN.threshold.%d.%d.%d", segNo, nodeNo, regulatorNo);
            else
                channel = String.format("LCN.regulator.%d.%d.%d", segNo, nodeNo, regulatorNo);
        }
        unit = "\u00B0C";
        // This fixed raw scale replaces any configured one: raw 1215 shows as (1215-1000)*0.1 =
        // 21.5 °C, and setValue(21.5) sends 1215.
        offset = -1000.0f;
        scale = 0.1f;
        decPlaces = 1;
        if (channel != null) register(this, channel);
        if (channelCurrent != null) register(this, channelCurrent);
    }

    @Override
    public boolean isAdjustable() {
        float currentValue = getValue();
        // Readings outside -50 to 200 degrees block adjustment, on top of Value's rules.
        return super.isAdjustable() && currentValue > -50.0f && currentValue < 200.0f;
    }

    public boolean hasHistory() {
        // History is offered only for LCN.value channels, which include every channel derived
        // above.
        return channelCurrent != null && channelCurrent.startsWith("LCN.value");
    }

    @Override
    public void onStateChange(String s, String val) {
        if (s.equals(channel))
            value = parseInt(val, 0);
        else if (s.equals(channelCurrent))
            valueCurrent = parseInt(val, 0);
    }

    public String getCurrentText() {
        return formatValue(valueCurrent, false);
    }

    public float getValueMax() {
        return valueMax;
    }

    public float getValueMin() {
        return valueMin;
    }

    public void requestHistory() {
        connection.getHistory(channelCurrent, this);
    }

    public List<DEAHistoryItem> getHistoryItems() {
        return historyItems;
    }

    @Override
    public void onLoaded(String query, DEAHistoryResource resource) {
        // An invalid result keeps the earlier items, but the view refreshes either way.
        if (resource.isValid()) historyItems = resource.getItems();
        updateView();
    }
}
