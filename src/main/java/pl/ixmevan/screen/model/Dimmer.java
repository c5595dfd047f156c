/*
 * On/off control with a dimmer mode. A hit switches it off, or on when the value is 0. In dimmer
 * mode, make starts a ramp on the channel and break sends stop.
 */
package pl.ixmevan.screen.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.client.Theme;
import pl.ixmevan.dea.resource.LoaderListener;
import pl.ixmevan.screen.view.ActionListener;

public class Dimmer extends OnOff implements LoaderListener<Theme>, ActionListener {
	
	private static final String RAMP_DOWN = "off;ramp:8";
	private static final String RAMP_UP = "on;ramp:8";
	
	private boolean isUp;

	public Dimmer(ConnectionManager cnx, Map<String, String> attributes) {
		super(cnx, attributes);
		this.mode = MODE_DIMMER;
	}
	
	@Override
	public String getText() {
		return value + "%";
	}

	@Override
	public void actionHit() {
		if (value == 0) {
			on();
		} else {
			off();
		}
	}

	@Override
	public void actionMake() {
		if (!isDimmer()) {
			return;
		}
		// Ramp direction: up from 0, down from 100, and otherwise the opposite of the last ramp.
		// At value 50 after a downward ramp, the next press ramps up.
		if (value == 0) {
			isUp = true;
		} else if (value == 100) {
			isUp = false;
		} else {
			isUp = !isUp;
		}
		send(channel, isUp ? RAMP_UP : RAMP_DOWN);
	}
	
	@Override
	public void actionBreak() {
		if (!isDimmer()) {
			return;
		}
		send(channel, "stop");
	}
}
