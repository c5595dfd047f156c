/*
 * Turns raw resources fetched by another loader into typed objects, caching each result by path
 * and merging requests for a path that is already being fetched. The first request for an uncached
 * path records its listener and starts one fetch through the wrapped loader, and later requests
 * for that path only join the waiting list. When the fetch reports back, the waiting list is taken
 * out, the resource's stream is turned into T by the factory, stored in the cache and handed to
 * each waiting listener. Both maps are guarded by the listenersMap monitor.
 */
package pl.ixmevan.dea.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.ixmevan.dea.resource.DEAResource;
import pl.ixmevan.dea.resource.LoaderListener;

public class CachingDEAResourceLoader<T> implements ResourceLoader<T> {

    /**
     * Listeners waiting per path; a path has an entry only while its fetch is outstanding.
     */
    private Map<String, List<LoaderListener<T>>> listenersMap = new HashMap<String, List<LoaderListener<T>>>();
    /**
     * Finished results by requested path; entries are never evicted here.
     */
    private Map<String, T> cache = new HashMap<String, T>();
    private ResourceFactory<T> factory;
    private ResourceLoader<DEAResource> loader;

    public CachingDEAResourceLoader(ResourceLoader<DEAResource> loader, ResourceFactory<T> factory) {
        this.factory = factory;
        this.loader = loader;
    }

    @Override
    public void getResource(final String path, LoaderListener<T> listener) {
        // A cached result is delivered at once on the caller's thread, after the lock is left.
        T resource;
        synchronized (listenersMap) {
            resource = cache.get(path);
        }
        if (resource != null) {
            listener.onLoaded(path, resource);
        } else {
            synchronized (listenersMap) {
                List<LoaderListener<T>> list = listenersMap.get(path);
                // No list means no fetch is running for this path, so this caller creates the list
                // and starts one; an existing list only gets the listener appended.
                if (list == null) {
                    list = new ArrayList<LoaderListener<T>>();
                    listenersMap.put(path, list);
                    list.add(listener);
                    loader.getResource(path, new LoaderListener<DEAResource>() {
                        @Override
                        public void onLoaded(String loadedPath, DEAResource resource) {
                            try {
                                synchronized (listenersMap) {
                                    List<LoaderListener<T>> listeners = listenersMap.get(path);
                                    if (listeners != null) {
                                        // Taking the entry out before the stream is read means a
                                        // request arriving after this point starts a new fetch
                                        // instead of joining this one.
                                        listenersMap.remove(path);
                                    }

                                    InputStream stream = resource.getInputStream();
                                    if (stream != null) {
                                        T created = factory.create(stream);
                                        // Keyed by the path the caller asked for, not loadedPath,
                                        // so later cache lookups use the same key as requests.
                                        cache.put(path, created);
                                        if (listeners != null) {
                                            // Listeners run while the monitor is held, in the
                                            // order they were added.
                                            for (LoaderListener<T> listener : listeners) {
                                                listener.onLoaded(path, created);
                                            }
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    list.add(listener);
                }
            }
        }
    }


}
