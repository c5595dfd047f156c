/*
 * Layer view for a whole screen; update paints the screen's background image, or a plain colour
 * when there is none.
 */
package pl.ixmevan.screen.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import pl.ixmevan.screen.model.Screen;

public class ScreenView extends LayerView {

    private Screen screen;

    public ScreenView(Context context, ViewGroup parent, Screen screen) {
        super(context, parent, screen);
        this.screen = screen;
    }

    @Override
    public void update() {
        BitmapDrawable background = screen.getBackground();
        if (background != null) {
            view.setBackgroundDrawable(background);
        } else {
            view.setBackgroundColor(screen.getColor());
        }

    }

}
