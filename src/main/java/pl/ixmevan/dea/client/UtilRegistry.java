/*
 * Stores and returns a registration id and a device name.
 */
package pl.ixmevan.dea.client;

public interface UtilRegistry {
	String getRegistrationId();
	void storeRegistrationId(String str);
	
	String getDeviceName();
	void storeDeviceName(String name);
}
