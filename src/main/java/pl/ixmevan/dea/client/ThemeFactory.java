/*
 * Adapts Theme construction to ResourceFactory, handing every stream to Theme together with the
 * bitmap factory given at construction.
 */
package pl.ixmevan.dea.client;

import java.io.IOException;
import java.io.InputStream;

public class ThemeFactory implements ResourceFactory<Theme> {

	private ResourceFactory<Object> bitmapFactory;
	
	public ThemeFactory(ResourceFactory<Object> bitmapFactory) {
		super();
		this.bitmapFactory = bitmapFactory;
	}

	public Theme create(InputStream stream) throws IOException {
		return new Theme(bitmapFactory, stream);
	}

}
