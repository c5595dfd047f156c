package pl.ixmevan.remote.util;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Maps data coordinates linearly onto the screen: the data rectangle's left/top/right/bottom land
 * on the screen rectangle's left/top/right/bottom. A data rectangle with top above bottom in value
 * (top = max) draws higher values higher.
 */
public class Transform2D {

    private final RectF data;
    private final RectF screen;

    public Transform2D(RectF data, RectF screen) {
        this.data = data;
        this.screen = screen;
    }

    public double x(double x) {
        return screen.left + (x - data.left) * (screen.right - screen.left) / (data.right - data.left);
    }

    public double y(double y) {
        return screen.top + (y - data.top) * (screen.bottom - screen.top) / (data.bottom - data.top);
    }

    /**
     * Starts the path at the point when first, otherwise draws a line to it.
     */
    public void addToPath(Path path, double x, double y, boolean first) {
        if (first) {
            path.moveTo((float) x(x), (float) y(y));
        } else {
            path.lineTo((float) x(x), (float) y(y));
        }
    }
}
