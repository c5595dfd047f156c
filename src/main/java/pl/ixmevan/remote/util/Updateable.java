package pl.ixmevan.remote.util;

/**
 * A view that redraws itself from its control's current state.
 */
public interface Updateable {
    void update();
}
