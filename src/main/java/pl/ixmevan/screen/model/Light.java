/*
 * Dimmer whose mode comes from the control attribute, and is on/off when that attribute is
 * missing.
 */
package pl.ixmevan.screen.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class Light extends Dimmer {

	public Light(ConnectionManager cnx, Map<String, String> attributes) {
		super(cnx, attributes);
		String mode = attributes.get("control");
		this.mode = mode == null ? MODE_ONOFF : mode;
	}

}
