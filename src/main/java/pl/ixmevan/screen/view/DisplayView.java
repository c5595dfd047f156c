/*
 * Shows a display's current screen inside a given parent group and rebuilds the content only when
 * the display switches screens. getView clears the parent, registers this as the display's update
 * target through the attach adapter, runs attach handling at once and then calls update.
 */
package pl.ixmevan.screen.view;

import android.view.View;
import android.view.ViewGroup;

import pl.ixmevan.remote.ViewFactory;
import pl.ixmevan.remote.util.Updateable;
import pl.ixmevan.remote.view.OnAttachStateChangeListenerAdapter;
import pl.ixmevan.screen.ScreenViewFactory;
import pl.ixmevan.screen.model.Display;
import pl.ixmevan.screen.model.Screen;

public class DisplayView implements Updateable {

    private Screen currentScreen;

    private Display display;

    private ViewGroup view;

    private ScreenViewFactory factory;

    public DisplayView(Display display) {
        this.display = display;
    }

    public ViewGroup getView(ViewFactory factory, ViewGroup parent) {
        this.factory = (ScreenViewFactory) factory;
        this.view = parent;
        this.view.removeAllViews();
        OnAttachStateChangeListenerAdapter.setup(view, display, this).onViewAttachedToWindow(view);
        update();
        return view;
    }

    @Override
    public void update() {
        // This is an identity check, so the same screen object is left in place and only a screen
        // switch rebuilds the views.
        if (currentScreen != display.getCurrentScreen()) {
            view.removeAllViews();
            currentScreen = display.getCurrentScreen();
            View screenView = factory.createScreen(view, currentScreen).getView(factory);
            view.addView(screenView, screenView.getLayoutParams());
        }
    }

    public boolean onBackPressed() {
        return false;
    }
}
