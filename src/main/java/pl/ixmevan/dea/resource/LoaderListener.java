/*
 * Callback that receives a name and the loaded value; DEAResourceTask passes the resource's name
 * and the resource.
 */
package pl.ixmevan.dea.resource;

public interface LoaderListener<T> {
    public void onLoaded(String name, T data);
}
