/*
 * An image view that is visible only while pressed: setPressed sets alpha to 1 when pressed and 0
 * otherwise. At alpha 0 it still takes up layout space and still receives touches.
 */
package pl.ixmevan.remote.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PressableImageView extends AppCompatImageView {
    public PressableImageView(Context context) {
        super(context);
    }

    public PressableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        setAlpha(pressed ? 1f : 0f);
    }
}
