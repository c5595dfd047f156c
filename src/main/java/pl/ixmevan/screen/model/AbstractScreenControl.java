/*
 * Common base for screen controls. It reads position, size and color from the attribute map, using
 * 0 for any missing number. The color default comes from getDefaultColor, opaque black here, which
 * subclasses override to white; the constructor calls that override during construction.
 */
package pl.ixmevan.screen.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.remote.AbstractControl;

public class AbstractScreenControl extends AbstractControl {

	private final int x;
	private final int y;
	private final int w;
	private final int h;

	private final int color;
	
	public AbstractScreenControl(ConnectionManager cnx, Map<String, String> attributes) {
		super(cnx);
		this.x = parseInt(attributes, "x", 0);
		this.y = parseInt(attributes, "y", 0);
		this.w = parseInt(attributes, "w", 0);
		this.h = parseInt(attributes, "h", 0);
		this.color = parseColor(attributes, "color", getDefaultColor());
	}
	
	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}
	
	public int getColor() {
		return color;
	}
	
	public int getDefaultColor() {
		return 0xff000000;
	}

}
