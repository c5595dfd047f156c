/*
 * Stands in for a swappable ConnectionManager: each call is forwarded to the current target, and
 * while there is no target, actions do nothing and getters return null. Event listeners are
 * recorded locally per type, so setTarget can detach them from the old target, attach them to the
 * new one and at once send each a DEAStateEvent with the new target's current value for its key.
 * Callers can therefore subscribe once and keep receiving events across target changes.
 */
package pl.ixmevan.dea.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

import pl.ixmevan.dea.resource.DEAHistoryResource;
import pl.ixmevan.dea.resource.DEAResource;
import pl.ixmevan.dea.resource.LoaderListener;
import pl.ixmevan.dea.state.DEAStateEvent;
import pl.ixmevan.events.EventListener;

public class ConnectionManagerWrapper implements ConnectionManager {
    private ConnectionManager target;
    /**
     * Listeners by event type, kept while no target is set so they survive swaps; the sets are
     * LinkedHashSets, so replay follows insertion order and a listener added twice is held once.
     */
    private HashMap<String, HashSet<EventListener<DEAStateEvent>>> listeners = new HashMap<>();

    public void setTarget(ConnectionManager target) {
        // Detaching first stops the old target from still firing into these listeners.
        if (this.target != null) {
            unsetTarget();
        }

        this.target = target;
        for (Map.Entry<String, HashSet<EventListener<DEAStateEvent>>> l : listeners.entrySet()) {
            String k = l.getKey();
            // One event per key is built from the new target's value and sent to every listener of
            // that key; for example two listeners on the same key both get that one event right
            // after attachment.
            DEAStateEvent evt = new DEAStateEvent(k, this.target.getState(k));
            for (EventListener<DEAStateEvent> li : l.getValue()) {
                this.target.addEventListener(k, li);
                li.onEvent(evt);
            }
        }
    }

    public void unsetTarget() {
        if (target != null) {
            for (Map.Entry<String, HashSet<EventListener<DEAStateEvent>>> l : listeners.entrySet()) {
                for (EventListener<DEAStateEvent> el : l.getValue()) {
                    target.removeEventListener(l.getKey(), el);
                }
            }
        }
        // Cleared even when no target was set, so the wrapper falls back to its no-target
        // behaviour.
        this.target = null;
    }

    @Override
    public void addEventListener(String type, EventListener<DEAStateEvent> listener) {
        // Recorded locally first, so the listener is attached on a later setTarget even if no
        // target is present now.
        getType(type).add(listener);

        if (target != null) {
            target.addEventListener(type, listener);
        }
    }

    @Override
    public void removeEventListener(String type,
                                    EventListener<DEAStateEvent> listener) {
        // Dropping it from the local set too keeps it from being reattached on the next swap;
        // getType creates an empty set for a type that was never used.
        getType(type).remove(listener);

        if (target != null) {
            target.removeEventListener(type, listener);
        }
    }

    /**
     * Creates the set for a type on first use; declared as HashSet but filled with a LinkedHashSet
     * to keep insertion order.
     */
    private HashSet<EventListener<DEAStateEvent>> getType(String type) {
        HashSet<EventListener<DEAStateEvent>> t = listeners.get(type);
        if (t == null) {
            t = new LinkedHashSet<EventListener<DEAStateEvent>>();
            listeners.put(type, t);
        }
        return t;
    }

    @Override
    public void connect() {
        if (target != null) {
            target.connect();
        }
    }

    @Override
    public void command(String target, String payload) {
        // The parameter named target hides the field, hence the explicit this.target.
        if (this.target != null) {
            this.target.command(target, payload);
        }
    }

    @Override
    public void register(String pin) {
        if (this.target != null) {
            this.target.register(pin);
        }
    }

    @Override
    public void getResource(String path, LoaderListener<DEAResource> listener) {
        if (target != null) {
            target.getResource(path, listener);
        }
    }

    @Override
    public void getBitmap(String path, LoaderListener<Object> listener) {
        if (target != null) {
            target.getBitmap(path, listener);
        }
    }

    @Override
    public void getTheme(String path, LoaderListener<Theme> listener) {
        if (target != null) {
            target.getTheme(path, listener);
        }
    }

    @Override
    public NodeDetails getDetails() {
        // Getters return null while no target is set, so callers must allow for that.
        return target != null ? target.getDetails() : null;
    }

    @Override
    public DEAClientConnectionState getState() {
        return target != null ? target.getState() : null;
    }

    @Override
    public String getId() {
        return target != null ? target.getId() : null;
    }

    @Override
    public DEAConnectionType getType() {
        return target != null ? target.getType() : null;
    }

    @Override
    public String getState(String key) {
        return target != null ? target.getState(key) : null;
    }

    @Override
    public void getHistory(String path, LoaderListener<DEAHistoryResource> listener) {
        if (target != null) {
            target.getHistory(path, listener);
        }
    }

    @Override
    public void stream(String topic, boolean on) {
        if (target != null) {
            target.stream(topic, on);
        }
    }

    @Override
    public DEAClientConnection getCurrentConnection() {
        return target != null ? target.getCurrentConnection() : null;
    }

    @Override
    public void resetNodeState() {
        if(target != null)
            target.resetNodeState();
    }

    @Override
    public String getDeviceId() {
        return target != null ? target.getDeviceId() : null;
    }


}
