/*
 * Plain text view for a text control: getView applies the control's colour, pixel size and normal
 * typeface, ties attach handling to the control and fills in the text at once.
 */
package pl.ixmevan.screen.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.ixmevan.remote.Util;
import pl.ixmevan.remote.util.Updateable;
import pl.ixmevan.remote.view.OnAttachStateChangeListenerAdapter;
import pl.ixmevan.remote.view.ScreenControlView;
import pl.ixmevan.screen.ScreenViewFactory;
import pl.ixmevan.screen.model.Text;

public class TextControlView extends TextView implements ScreenControlView, Updateable {

    private Text control;

    public TextControlView(Context context, ViewGroup parent, Text control) {
        super(context);
        this.control = control;
    }

    @Override
    public View getView(final ScreenViewFactory factory) {
        setLayoutParams(Util.LAYOUT_WRAP_BOTH);
        setTextColor(control.getColor());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, control.getSize());
        setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        OnAttachStateChangeListenerAdapter.setup(this, control);

        // Calling update here shows the current text before the first update arrives.
        update();

        return this;

    }

    @Override
    public void update() {
        // Each update replaces the whole text with the control's current getText result.
        setText(control.getText());
    }


}
