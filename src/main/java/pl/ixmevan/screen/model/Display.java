/*
 * Root model for a display. It holds its screens in insertion order and its layers by id, and it
 * tracks which screen is current. Layers, including screens, register themselves here from the
 * Layer constructor. Switches call getLayer and showScreen to change what is visible.
 */
package pl.ixmevan.screen.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class Display extends AbstractScreenControl {

	private Screen currentScreen;
	
	public HashMap<String, Layer> layers = new HashMap<String, Layer>();
	public ArrayList<Screen> screens = new ArrayList<Screen>();

	public Display(ConnectionManager cnx) {
		super(cnx, Collections.<String, String>emptyMap());
	}
	
	public Display(ConnectionManager cnx, Map<String, String> attributes) {
		super(cnx, attributes);
	}
	
	public Screen getCurrentScreen() {
		return currentScreen;
	}
	
	public void addScreen(Screen screen) {
		screens.add(screen);
	}
	
	public void registerLayer(Layer layer) {
		// A second layer with the same id replaces the first in the map.
		layers.put(layer.getId(), layer);
	}
	
	public Layer getLayer(String id) {
		return layers.get(id);
	}
	
	public ArrayList<Screen> getScreens() {
		return screens;
	}

	/**
	 * With no screens this does nothing, and getCurrentScreen stays null.
	 */
	public void makeFirstScreenVisible() {
		if (screens.size() > 0) {
			showScreen(screens.get(0).getId());
		}
	}

	public void showScreen(String id) {
		// Takes the first screen whose id matches and refreshes the view. An unknown id is only
		// logged, and the current screen is left unchanged.
		for (Screen screen : screens) {
			if (screen.getId().equals(id)) {
				currentScreen = screen;
				updateView();
				return;
			}
		}
		System.err.println("Screen not found: " + id);
	}

}
