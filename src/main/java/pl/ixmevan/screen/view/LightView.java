/*
 * Image widget for a light control whose background is the theme bitmap for the control's state. A
 * click reaches the control's click directly or, when the control is protected, only after a PIN
 * dialog; dimmable lights also get a touch action adapter.
 */
package pl.ixmevan.screen.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import pl.ixmevan.dea.client.Theme;
import pl.ixmevan.remote.util.Updateable;
import pl.ixmevan.remote.view.OnAttachStateChangeListenerAdapter;
import pl.ixmevan.remote.view.OnTouchActionListenerAdapter;
import pl.ixmevan.remote.view.ScreenControlView;
import pl.ixmevan.remote.view.dialog.PinDialog;
import pl.ixmevan.screen.ScreenViewFactory;
import pl.ixmevan.screen.model.Light;

public class LightView extends android.widget.ImageView implements ScreenControlView, Updateable, PinDialog.PinDialogCallback {

    private Light control;

    public LightView(Context context, ViewGroup parent, Light control) {
        super(context);
        this.control = control;
    }

    @Override
    public void update() {
        Theme theme = control.getTheme();
        if (theme != null) {
            // Without a theme the background is left unchanged.
            setBackground((BitmapDrawable) theme.getBitmap(control.getState()));
        }
    }

    @Override
    public View getView(final ScreenViewFactory factory) {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (control.isProtected()) {
                    new PinDialog(factory.getContext(), LightView.this).show();
                } else {
                    control.click();
                }

            }
        });


        // Only dimmer lights get touch handling; others react to clicks alone.
        if (control.isDimmer()) {
            setOnTouchListener(new OnTouchActionListenerAdapter(control, null));
        }

        OnAttachStateChangeListenerAdapter.setup(this, control);

        return this;

    }

    @Override
    public void onCodeEntered(boolean padTaped, String code) {
        // A cancelled entry or a code that does not validate leaves the light untouched.
        if (padTaped && PinDialog.validatePin(getContext(), control.getCode(), code)) {
            control.click();
        }
    }

}
