/*
 * Builds one resource of type T from an input stream.
 */
package pl.ixmevan.dea.client;

import java.io.IOException;
import java.io.InputStream;

public interface ResourceFactory<T> {

    T create(InputStream in) throws IOException;

}
