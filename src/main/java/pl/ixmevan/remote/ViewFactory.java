/*
 * Contract for inflating layouts, optionally attached to parent, within a PageFragmentActivity
 * context.
 */
package pl.ixmevan.remote;

import android.view.View;
import android.view.ViewGroup;

public interface ViewFactory {
    PageFragmentActivity getContext();

    View inflate(int layout, ViewGroup parent);

    View inflate(int layout, ViewGroup parent, boolean attachToRoot);
}
