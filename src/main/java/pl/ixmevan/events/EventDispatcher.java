package pl.ixmevan.events;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listeners are kept per type in insertion order; adding the same listener twice to one type has
 * no effect.
 */
public class EventDispatcher<T extends Event> {

  private static final Logger log = Logger.getLogger(EventDispatcher.class.getName());

  private HashMap<String, HashSet<EventListener<T>>> listeners = new HashMap<String, HashSet<EventListener<T>>>();

  /**
   * Unknown types get a new empty set stored, even on remove or dispatch; null is a valid key for
   * catch-all listeners.
   */
  private HashSet<EventListener<T>> getType(String type) {
    HashSet<EventListener<T>> set = listeners.get(type);
    if (set == null) {
      listeners.put(type, set = new LinkedHashSet<EventListener<T>>());
    }
    return set;
  }

  public void addEventListener(String type, EventListener<T> listener) {
    getType(type).add(listener);
  }

  public void removeEventListener(String type, EventListener<T> listener) {
    getType(type).remove(listener);
  }

  /**
   * Note: while this method dispatches events to listeners of particular type,
   * it will also execute listeners registered to receive events of all types
   * (those registered by specifying null instead of type string).
   *
   * @param event object of event
   */

  public void dispatchEvent(T event) {
    // The set is iterated directly, so a listener must not add or remove listeners of the type
    // being dispatched.
    for (EventListener<T> listener : getType(event.type)) {
      dispatch(event, listener);
    }
    for (EventListener<T> listener : getType(null)) {
      dispatch(event, listener);
    }
  }

  /**
   * A throwing listener is logged and skipped; the remaining listeners still run.
   */
  private void dispatch(T event, EventListener<T> listener) {
    try {
      listener.onEvent(event);
    } catch (Exception e) {
      log.log(Level.WARNING, "Error in event handling routine", e);
      e.printStackTrace();
    }
  }

}
