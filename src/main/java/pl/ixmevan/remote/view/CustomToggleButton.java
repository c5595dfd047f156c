/*
 * A toggle button whose checked state does not change when it is clicked, because toggle is
 * overridden to do nothing; the state changes only when it is set from code.
 */
package pl.ixmevan.remote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class CustomToggleButton extends ToggleButton {

    public CustomToggleButton(Context context) {
        super(context);
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomToggleButton(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Left empty, so a click leaves the checked state as it is.
     */
    @Override
    public void toggle() {

    }


}
