/*
 * Button-like control that can change the display and send a command. The constructor reads the
 * label, theme, size, target layer, target screen, command and an optional code. A theme, when
 * named, is requested with this object as the listener.
 */
package pl.ixmevan.screen.model;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.client.Theme;
import pl.ixmevan.dea.resource.LoaderListener;

public class Switch extends AbstractScreenControl implements LoaderListener<Theme> {

	private Display display;

	protected String themeName;
	protected String command;
	protected String text;
	protected Theme theme;
	protected String toLayer;
	protected String toScreen;
	
	protected int size;
	
	public Switch(ConnectionManager cnx, Map<String, String> attributes, Display display) {
		super(cnx, attributes);
		this.display = display;
		this.size = parseInt(attributes, "size", 20);
		this.themeName = attributes.get("theme");
		this.text = attributes.get("label");
		this.command = attributes.get("command");
		this.toScreen = attributes.get("screen");
		this.toLayer = attributes.get("layer");
		// The literal text "null" for screen counts as no target screen.
		if ("null".equals(toScreen)) {
			toScreen = null;
		}
		if (themeName != null) {
			getTheme(themeName, this);
		}
		this.code = attributes.get("code");
	}
	
	/**
	 * The three actions are independent and run in order: toggle the target layer, switch to the
	 * target screen, then send the command. An unknown layer id is skipped without error.
	 */
	public void click() {
		if (toLayer != null) {
			final Layer layer = display.getLayer(toLayer);
			if (layer != null) {
				layer.toggleVisibility();
			}
		}
		if (toScreen != null) {
			display.showScreen(toScreen);
		}
		if (command != null) {
			send(command);
		}
	}
	
	@Override
	public void onLoaded(String resourceName, Theme resource) {
		this.theme = resource;
		updateView();
	}
	
	public Theme getTheme() {
		return theme;
	}

	public int getSize() {
		return size;
	}
	
	public String getText() {
		return text;
	}

	public boolean hasTheme() {
		return themeName != null;
	}
	
	protected String code;
	
	/**
	 * A code attribute marks the switch as protected.
	 */
	public boolean isProtected() {
		return code != null;
	}

	public String getCode() {
    	return code;
    }
	
	@Override
	public int getDefaultColor() {
		return 0xffffffff;
	}	

}
