/*
 * Base event holding only the type string used for listener lookup.
 */
package pl.ixmevan.events;

public class Event {
  public String type;

  public Event(String type) {
    this.type = type;
  }
}
