/*
 * Map of named state strings that fires a DEAStateEvent on every write. It also carries the
 * sequence and reply-time fields that DEAStateProvider uses to spot gaps.
 */
package pl.ixmevan.dea.state;

import java.util.HashMap;

import pl.ixmevan.events.EventDispatcher;

public class DEAState extends EventDispatcher<DEAStateEvent> {

  long lastReplyTimestamp;
  int sequence;

  private HashMap<String, String> state = new HashMap<String, String>();

  /**
   * Only keys already present are zeroed, and each one fires an event with value "0".
   */
  public void reset() {
    for (String key : state.keySet()) {
      state.put(key, "0");
      dispatchEvent(new DEAStateEvent(key, "0"));
    }
  }

  public void set(String state, String value) {
    this.state.put(state, value);
    dispatchEvent(new DEAStateEvent(state, value));
  }

  public String get(String state) {
    return this.state.get(state);
  }

}
