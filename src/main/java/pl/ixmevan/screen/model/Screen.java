/*
 * Top-level layer that is shown one at a time by Display.showScreen. It registers as a layer like
 * any other but always starts hidden, whatever the visible attribute says. An optional background
 * bitmap is requested from "images/" + background, and the view is refreshed when it loads.
 */
package pl.ixmevan.screen.model;

import android.graphics.drawable.BitmapDrawable;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.resource.LoaderListener;

public class Screen extends Layer implements LoaderListener<Object> {

    private BitmapDrawable background;
	
	public Screen(ConnectionManager cnx, Map<String, String> attributes, Display display) {
		super(cnx, attributes, display);
		setVisible(false);
		String backgroundName = attributes.get("background");
		if (backgroundName != null) {
			getBitmap("images/" + backgroundName, this);
		}
	}

	public BitmapDrawable getBackground() {
		return background;
	}
	
	@Override
	public void onLoaded(String resourceName, Object resource) {
		// The loaded resource is cast to BitmapDrawable, so any other type throws here.
		background = (BitmapDrawable) resource;
		updateView();
	}
}
