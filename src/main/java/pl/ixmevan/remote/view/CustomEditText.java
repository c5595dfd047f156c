/*
 * An edit field that shows the soft keyboard when it gains focus and hides it when it loses focus.
 * The show request is posted to the view's message queue instead of being made at once. Losing
 * focus cancels a show that is still queued before hiding, so a quick focus-in and focus-out does
 * not leave the keyboard open.
 */
package pl.ixmevan.remote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CustomEditText extends EditText implements View.OnFocusChangeListener {

    public CustomEditText(Context context) {
        super(context);
        setOnFocusChangeListener(this);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnFocusChangeListener(this);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            setImeVisibility(true);
        } else {
            setImeVisibility(false);
        }
    }

    /**
     * Runs only when the posted message is reached, and does nothing if the input method service
     * is not available.
     */
    private Runnable mShowImeRunnable = new Runnable() {
        public void run() {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(CustomEditText.this, 0);
            }
        }
    };

    private void setImeVisibility(final boolean visible) {
        if (visible) {
            post(mShowImeRunnable);
        } else {
            // A queued show is dropped first; otherwise it could run after the hide and open the
            // keyboard again.
            removeCallbacks(mShowImeRunnable);
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }

}
