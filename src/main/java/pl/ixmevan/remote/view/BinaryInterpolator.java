/*
 * Turns animation progress into a jump: 0 through the halfway point, then 1.
 */
package pl.ixmevan.remote.view;

import android.view.animation.Interpolator;

public class BinaryInterpolator implements Interpolator {
    public float getInterpolation(float input) {
        return input > 0.5f ? 1.0f : 0.0f;
    }
}
