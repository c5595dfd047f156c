/*
 * Resource factory that never reads the stream and always returns null.
 */
package pl.ixmevan.dea.client;

import java.io.IOException;
import java.io.InputStream;

public class NullResourceFactory implements ResourceFactory<Object> {

	@Override
	public Object create(InputStream in) throws IOException {
		return null;
	}

}
