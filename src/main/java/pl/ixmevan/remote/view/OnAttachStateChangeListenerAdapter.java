/*
 * Ties an observer's registration to a view's window attachment. The updateable is registered with
 * the observable when the view attaches and unregistered when it detaches, so it gets updates only
 * while attached.
 */
package pl.ixmevan.remote.view;

import android.view.View;

import pl.ixmevan.remote.util.Observable;
import pl.ixmevan.remote.util.Updateable;

public class OnAttachStateChangeListenerAdapter implements View.OnAttachStateChangeListener {
    private Observable control;
    private Updateable controlView;

    public OnAttachStateChangeListenerAdapter(Observable control, Updateable controlView) {
        this.control = control;
        this.controlView = controlView;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        control.register(controlView);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        control.unregister(controlView);
    }

    /**
     * Creates the listener and adds it to the view; the view and the updateable may be different
     * objects. Nothing is registered at once, so a view that is already attached waits for its
     * next attach.
     */
    public static OnAttachStateChangeListenerAdapter setup(View view, Observable control, Updateable controlView) {
        OnAttachStateChangeListenerAdapter aca = new OnAttachStateChangeListenerAdapter(control, controlView);
        view.addOnAttachStateChangeListener(aca);
        return aca;
    }

    /**
     * Same as the other setup, for a view that is itself the updateable.
     */
    public static <T extends View & Updateable> OnAttachStateChangeListenerAdapter setup(T updateable, Observable control) {
        OnAttachStateChangeListenerAdapter aca = new OnAttachStateChangeListenerAdapter(control, updateable);
        updateable.addOnAttachStateChangeListener(aca);
        return aca;
    }

}
