/*
 * Screen control that shows an image. When a src attribute is present it asks getBitmap for
 * "images/" + src, with itself as the listener. onLoaded stores the result and refreshes the view;
 * until then, or without src, getImage returns null.
 */
package pl.ixmevan.screen.model;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.resource.LoaderListener;

public class Image extends AbstractScreenControl implements LoaderListener<Object> {

	private Drawable image;
	private String imageName;

	public Image(ConnectionManager cnx, Map<String, String> attributes) {
		super(cnx, attributes);
		this.imageName = attributes.get("src");
		if (imageName != null) {
			getBitmap("images/" + imageName, this);
		}
	}

	@Override
	public void onLoaded(String resourceName, Object resource) {
		// The loaded resource is cast to BitmapDrawable, so any other type throws here.
		image = (BitmapDrawable) resource;
		updateView();
	}
	
	public Drawable getImage() {
		return image;
	}

}
