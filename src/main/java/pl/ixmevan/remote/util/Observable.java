package pl.ixmevan.remote.util;

/**
 * A control whose registered views are updated when its state changes.
 */
public interface Observable {
    void register(Updateable view);

    void unregister(Updateable view);
}
