/*
 * Image widget for an Image control; each update sets the background from the control's drawable.
 */
package pl.ixmevan.screen.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import pl.ixmevan.remote.util.Updateable;
import pl.ixmevan.remote.view.OnAttachStateChangeListenerAdapter;
import pl.ixmevan.remote.view.ScreenControlView;
import pl.ixmevan.screen.ScreenViewFactory;
import pl.ixmevan.screen.model.Image;

public class ImageView extends android.widget.ImageView implements ScreenControlView, Updateable {

    private Image control;

    public ImageView(Context context, ViewGroup parent, Image control) {
        super(context);
        this.control = control;
    }

    @Override
    public void update() {
        Drawable drawable = control.getImage();
        // A null image leaves the previous background in place.
        if (drawable != null) {
            setBackgroundDrawable(drawable);
        }
    }

    @Override
    public View getView(final ScreenViewFactory factory) {
        // Only attach handling is wired, with this view as the update target; this view takes no
        // clicks or touches.
        OnAttachStateChangeListenerAdapter.setup(this, control, this);
        return this;
    }

}
