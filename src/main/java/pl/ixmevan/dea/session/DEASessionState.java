/*
 * Session lifecycle states, each with a numeric code and a text label. toString returns the label,
 * and DEAStateProvider uses the PAIRED label as an event type.
 */
package pl.ixmevan.dea.session;

public enum DEASessionState {

  OFFLINE(0, "offline"),
  DISCONNECTED(10, "disconnected"),
  NOT_REGISTERED(11, "not_registered"),
  TRANSIENT(12, "transient"),
  CONNECTING(14, "connecting"),
  CONNECTED(16, "connected"),
  REGISTER_FAILED(20, "register_error"),
  REGISTER_FAILED_WRONG_PIN(21, "register_error_wrong_pin"),
  REGISTER_FAILED_NO_LICENSES(22, "register_error_no_licenses"),
  PAIRING(30, "pairing"),
  PAIRED(31, "paired");

  DEASessionState(int value, String name) {
    this.value = value;
    this.name = name;
  }

  private int value;
  private String name;

  /**
   * The label, not the constant name, is what listeners must register under.
   */
  public String toString() {
    return name;
  }

  public int getValue() {
    return value;
  }

}
