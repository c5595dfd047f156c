/*
 * Connection states of a node, each with a numeric value and a display label returned by toString.
 * atLeast and isFurther compare declaration order, not value: CONNECTED (14) ranks above
 * REGISTER_FAILED_NO_LICENSES (23).
 */
package pl.ixmevan.dea.client;

public enum DEAClientConnectionState {
	DELETED (-1, "deleted"),
	UNKNOWN	(0,"Offline"),
	DISCONNECTED (2,"Disconnected"),
	FOUND (6, "Needs pairing"),
	ONLINE (7, "Online"),
	ONLINE_NEEDS_PAIRING (8, "Needs pairing"),
	CONNECTING (10, "Connecting"),
	CONNECTION_FAILED (11, "Connection failed"),
	CONNECTED_NEEDS_PAIRING (15, "Needs pairing"),
    REGISTER_FAILED (21, "Register failed"),
    REGISTER_FAILED_WRONG_PIN (22, "Wrong PIN"),
    REGISTER_FAILED_NO_LICENSES (23, "No licenses"),
	CONNECTED (14, "Connected"),
	REGISTERING (20, "Pairing"),
	PAIRING (30, "Pairing"),
	PAIRED (32, "Paired");

	public final int value;
	public final String name;
	
	DEAClientConnectionState(int value, String name) {
		this.value = value;
		this.name = name;
	}
	
	public int getValue() {
		return value;
	}
	
	@Override
	public String toString(){
		return this.name;
	}

	public boolean atLeast(DEAClientConnectionState compState) {
		return compareTo(compState) >= 0;
	}

	public boolean isFurther(DEAClientConnectionState compState) {
		return compareTo(compState) > 0;
	}
}
