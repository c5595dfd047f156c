/*
 * Renders an on/off control as an image with an optional centred text label, clicking through a
 * PIN dialog when the control is protected. getView must run before update, since it creates the
 * image and, only when the control lacks a theme or a theme name, the label.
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
import pl.ixmevan.screen.model.OnOff;

public class OnOffView extends RelativeLayout implements ScreenControlView, Updateable, PinDialog.PinDialogCallback  {

    private TextView text;

    private android.widget.ImageView view;

    private OnOff control;

    public OnOffView(Context context, ViewGroup parent, OnOff control) {
        super(context);
        this.control = control;
    }

    @Override
    public void update() {
        Theme theme = control.getTheme();
        // Nothing is redrawn while the control has no channel.
        if (control.getChannel() != null) {
            // With a loaded theme the state bitmap becomes the background and the label is not
            // touched.
            if (theme != null) {
                view.setBackground((BitmapDrawable) theme.getBitmap(control.getState()));
            } else if (control.getThemeName() == null) {
                text.setText(control.getText());
                view.setBackgroundResource(R.drawable.key);
            }
        }
    }

    @Override
    public View getView(final ScreenViewFactory factory) {

        view = new android.widget.ImageView(factory.getContext());

        addView(view, Util.LAYOUT_WRAP_BOTH);

        // The label exists only in this case; update writes to it only when the theme name is
        // null, which this condition covers.
        if (control.getTheme() == null || control.getThemeName() == null) {
            text = new TextView(factory.getContext());
            text.setLayoutParams(Util.LAYOUT_WRAP_BOTH);
            text.setTextColor(control.getColor());
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, control.getSize());
            text.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(text, textParams);
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (control.isProtected()) {
                    new PinDialog(factory.getContext(), OnOffView.this).show();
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
        // A cancelled or wrong PIN leaves the control untouched.
        if (padTaped && PinDialog.validatePin(getContext(), control.getCode(), code)) {
            control.click();
        }
    }

}
