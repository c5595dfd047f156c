/*
 * Named group of screen controls with a visibility flag. The constructor registers the layer in
 * the display under its id attribute, so Display.getLayer can find it for Switch.click.
 */
package pl.ixmevan.screen.model;

import java.util.ArrayList;
import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class Layer extends AbstractScreenControl {
	
	private String id;
	private boolean visible;
	private ArrayList<AbstractScreenControl> controls = new ArrayList<AbstractScreenControl>();

	public Layer(ConnectionManager cnx, Map<String, String> attributes, Display display) {
		super(cnx, attributes);
		this.id = attributes.get("id");
		// Visible only when the attribute is exactly "true"; a missing attribute means hidden.
		this.visible = "true".equals(attributes.get("visible"));
		display.registerLayer(this);
	}
	
	public void addControl(AbstractScreenControl control) {
		controls.add(control);
	}

	public String getId() {
		return id;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
		// Every visibility change refreshes the view, toggles included.
		updateView();
	}

	public void toggleVisibility() {
		setVisible(!visible);
	}

	public ArrayList<AbstractScreenControl> getControls() {
		return controls;
	}
	
}
