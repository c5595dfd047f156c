/*
 * Renders a switch control as an image with a centred text label; a click reaches the control
 * directly or, for protected controls, only after a PIN is confirmed. getView builds the children
 * and wires click and attach handling, and update then draws the theme's first bitmap or a default
 * key image and refreshes the label.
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
import pl.ixmevan.remote.view.ScreenControlView;
import pl.ixmevan.remote.view.dialog.PinDialog;
import pl.ixmevan.screen.ScreenViewFactory;
import pl.ixmevan.screen.model.Switch;

public class SwitchView extends RelativeLayout implements ScreenControlView, Updateable, PinDialog.PinDialogCallback {

    private TextView text;

    private android.widget.ImageView view;

    private Switch control;

    public SwitchView(Context context, ViewGroup parent, Switch control) {
        super(context);
        this.control = control;
    }

    @Override
    public void update() {
        Theme theme = control.getTheme();
        if (theme != null) {
            // Bitmap 0 is used every time, so unlike the other themed views the image does not
            // follow the control's state.
            view.setImageDrawable((BitmapDrawable) theme.getBitmap(0));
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
        // Text size is in raw pixels, not scaled by density.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, control.getSize());
        text.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        // The image goes in before the label so the label sits on top.
        addView(view, Util.LAYOUT_WRAP_BOTH);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        addView(text, textParams);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (control.isProtected()) {
                    new PinDialog(factory.getContext(), SwitchView.this).show();
                } else {
                    control.click();
                }
            }
        });

        OnAttachStateChangeListenerAdapter.setup(this, control);

        return this;

    }

    @Override
    public void onCodeEntered(boolean padTaped, String code) {
        // The click runs only after a pad entry that validates against the control's code; a
        // cancel or a wrong code does nothing.
        if (padTaped && PinDialog.validatePin(getContext(), control.getCode(), code)) {
            control.click();
        }
    }

}
