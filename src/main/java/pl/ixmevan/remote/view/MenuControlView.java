/*
 * A control that builds its own view from a menu view factory and a parent group.
 */
package pl.ixmevan.remote.view;

import android.view.View;
import android.view.ViewGroup;

import pl.ixmevan.remote.menu.MenuViewFactory;

public interface MenuControlView {
    View getView(final MenuViewFactory factory, final ViewGroup parent);
}
