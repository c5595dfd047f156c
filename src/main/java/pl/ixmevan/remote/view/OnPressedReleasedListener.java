/*
 * Callbacks for a press and for its release, with the time held in milliseconds.
 */
package pl.ixmevan.remote.view;

import android.view.View;

public interface OnPressedReleasedListener {
    void onPressed(final View v);
    void onReleased(final View v, long delay);
}
