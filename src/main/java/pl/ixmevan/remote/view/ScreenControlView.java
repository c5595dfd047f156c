/*
 * A control that builds its own view from a screen view factory.
 */
package pl.ixmevan.remote.view;

import android.view.View;

import pl.ixmevan.screen.ScreenViewFactory;

public interface ScreenControlView {
    View getView(final ScreenViewFactory factory);
}
