/*
 * Builds a full-size RelativeLayout for a layer, with one child view for each control the factory
 * can render, placed at the control's x and y as top-left margins. Attach state is tied to the
 * layer with this as the update target, and update shows or hides the whole layer.
 */
package pl.ixmevan.screen.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import pl.ixmevan.remote.util.Updateable;
import pl.ixmevan.remote.view.OnAttachStateChangeListenerAdapter;
import pl.ixmevan.remote.view.ScreenControlView;
import pl.ixmevan.screen.ScreenViewFactory;
import pl.ixmevan.screen.model.AbstractScreenControl;
import pl.ixmevan.screen.model.Layer;

public class LayerView implements ScreenControlView, Updateable {

    /**
     * Protected so ScreenView can set its background; it is null until getView runs.
     */
    protected RelativeLayout view;

    private Layer layer;

    private Context ctx;

    private ViewGroup parent;

    public LayerView(Context ctx, ViewGroup parent, Layer layer) {
        this.ctx = ctx;
        this.layer = layer;
        this.parent = parent;
    }

    @Override
    public ViewGroup getView(final ScreenViewFactory factory) {
        view = new RelativeLayout(ctx);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        view.setLayoutParams(params);

        for (AbstractScreenControl control : layer.getControls()) {
            ScreenControlView controlView = factory.create(view, control);
            // Controls for which the factory returns null are skipped.
            if (controlView != null) {
                View widgetView = controlView.getView(factory);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(control.getX(), control.getY(), 0, 0);
                view.addView(widgetView, layoutParams);
            }
        }

        view.addOnAttachStateChangeListener(new OnAttachStateChangeListenerAdapter(layer, this));

        return view;
    }

    @Override
    public void update() {
        // INVISIBLE rather than GONE keeps the layer's space in the layout while it is hidden.
        view.setVisibility(layer.isVisible() ? View.VISIBLE : View.INVISIBLE);
    }
}
