/*
 * Base for menu control views that holds the model control and ties registration to window
 * attachment: attaching the widget registers this view with the control, and detaching unregisters
 * it.
 */
package pl.ixmevan.remote.menu.view;

import android.view.View;

import pl.ixmevan.remote.menu.model.AbstractMenuControl;
import pl.ixmevan.remote.util.Updateable;
import pl.ixmevan.remote.view.MenuControlView;

public abstract class AbstractMenuControlView<T extends AbstractMenuControl> implements MenuControlView,
		View.OnAttachStateChangeListener, Updateable {

	protected final T control;

	public AbstractMenuControlView(T control) {
		this.control = control;
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		control.register(this);
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		control.unregister(this);
	}

}
