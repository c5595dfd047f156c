/*
 * Renders a dimmer control as a RelativeLayout holding an image with a centred text label over it.
 * getView builds both children and wires clicks to the control's click, touches to an action
 * adapter and attach state to the control. update then draws the theme bitmap for the current
 * state, or a default key image when there is no theme, and refreshes the label.
 */
package pl.ixmevan.screen.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.ixmevan.dea.client.Theme;
import pl.ixmevan.remote.R;
import pl.ixmevan.remote.Util;
import pl.ixmevan.remote.util.Updateable;
import pl.ixmevan.remote.view.OnAttachStateChangeListenerAdapter;
import pl.ixmevan.remote.view.OnTouchActionListenerAdapter;
import pl.ixmevan.remote.view.ScreenControlView;
import pl.ixmevan.screen.ScreenViewFactory;
import pl.ixmevan.screen.model.Dimmer;

public class DimmerView extends RelativeLayout implements ScreenControlView, Updateable {

    private TextView text;

    /**
     * Created in getView; update uses it and the label without null checks, so getView must run
     * before any update.
     */
    private android.widget.ImageView view;

    private Dimmer control;

    public DimmerView(Context context, ViewGroup parent, Dimmer control) {
        super(context);
        this.control = control;
    }

    @Override
    public void update() {
        Theme theme = control.getTheme();
        if (theme != null) {
            view.setImageDrawable((BitmapDrawable) theme.getBitmap(control.getState()));
        } else {
            view.setImageResource(R.drawable.key);
        }
        text.setText(control.getText());
    }

    @Override
    public View getView(final ScreenViewFactory factory) {

        view = new android.widget.ImageView(factory.getContext());

        text = new TextView(factory.getContext());
        text.setLayoutParams(Util.LAYOUT_WRAP_BOTH);
        text.setTextColor(control.getColor());
        // The size is applied in raw pixels, so it is not scaled by screen density.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, control.getSize());
        text.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        // The image is added before the label so the label draws on top of it.
        addView(view, Util.LAYOUT_WRAP_BOTH);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        addView(text, textParams);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                control.click();
            }
        });

        setOnTouchListener(new OnTouchActionListenerAdapter(control, null));

        OnAttachStateChangeListenerAdapter.setup(this, control);

        return this;

    }

}
