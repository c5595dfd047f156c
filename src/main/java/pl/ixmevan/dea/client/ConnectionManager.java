/*
 * Declares what a client can do with one remote node: subscribe to state events by key, send
 * commands, pair with a PIN, read connection state and node details, and fetch resources, bitmaps,
 * themes and history through listener callbacks. Because it extends ResourceLoader of DEAResource,
 * any implementation can also act as the raw loader behind a caching loader.
 */
package pl.ixmevan.dea.client;

import pl.ixmevan.dea.resource.DEAHistoryResource;
import pl.ixmevan.dea.resource.DEAResource;
import pl.ixmevan.dea.resource.LoaderListener;
import pl.ixmevan.dea.state.DEAStateEvent;
import pl.ixmevan.events.EventListener;

public interface ConnectionManager extends ResourceLoader<DEAResource> {
    void addEventListener(String type, EventListener<DEAStateEvent> listener);

    void command(String target, String payload);

    void connect();

    void getBitmap(String path, LoaderListener<Object> listener);

    DEAClientConnection getCurrentConnection();

    NodeDetails getDetails();

    String getDeviceId();

    void getHistory(String path, LoaderListener<DEAHistoryResource> listener);

    String getId();

    @Override
    void getResource(String path, LoaderListener<DEAResource> listener);

    /**
     * Two getState overloads: this one reads a string value by key, the other returns the
     * connection state.
     */
    String getState(String key);

    DEAClientConnectionState getState();

    void getTheme(String path, LoaderListener<Theme> listener);

    DEAConnectionType getType();

    void register(String pin);

    void removeEventListener(String type, EventListener<DEAStateEvent> listener);

    void resetNodeState();

    void stream(String path, boolean enabled);
}
