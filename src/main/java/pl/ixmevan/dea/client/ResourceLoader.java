/*
 * Declares how to request a resource by name, with the listener receiving the result.
 */
package pl.ixmevan.dea.client;

import pl.ixmevan.dea.resource.LoaderListener;

public interface ResourceLoader<T> {
	void getResource(String name, LoaderListener<T> listener);
}
