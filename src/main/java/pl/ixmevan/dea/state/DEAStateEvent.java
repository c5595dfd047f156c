/*
 * Event whose type is a state name and whose value is that state's new string.
 */
package pl.ixmevan.dea.state;

import pl.ixmevan.events.Event;

public class DEAStateEvent extends Event {

  public static final String RESET = "reset";

  public String value;

  public DEAStateEvent(String type, String value) {
    super(type);
    this.value = value;
  }

  public String toString() {
    return "StateEvent[" + this.type + "=" + value + "]";
  }

}
