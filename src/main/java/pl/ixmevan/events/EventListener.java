/*
 * Single-method callback that EventDispatcher invokes for each dispatched event.
 */
package pl.ixmevan.events;

public interface EventListener<T extends Event> {
  public void onEvent(T event);
}
