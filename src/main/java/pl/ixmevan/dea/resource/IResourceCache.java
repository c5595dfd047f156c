/*
 * Declares a name-keyed resource cache with operations to remove an entry, fetch its bytes or int
 * date for a session, and add a loaded resource.
 */
package pl.ixmevan.dea.resource;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.session.DEASession;

public interface IResourceCache {
    void remove(String name);

    ByteArray getFromCache(String name, DEASession session);

    int getDate(String name, DEASession session);

    void addToCache(DEAResource resource, DEASession session);
}
