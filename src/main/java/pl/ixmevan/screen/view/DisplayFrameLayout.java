/*
 * Frame layout that fits its first child into its own bounds and lets the user pan it with one
 * finger and pinch-zoom it with two. dispatchTouchEvent passes each event to the children first
 * and then to onTouch, which runs a small NONE/DRAG/ZOOM state machine. doPan and doZoom change
 * the shared currentPan and currentZoom, and onPanZoomChanged clamps the pan and applies it as
 * child margins plus scale. onSizeChanged, also run from onLayout when the first child changes,
 * resets the zoom to the fit level and the pan to zero.
 */
package pl.ixmevan.screen.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DisplayFrameLayout extends FrameLayout {

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    /**
     * First child as last fitted; onLayout compares against it to spot a replaced child.
     */
    private View child;

    private float width;
    private float height;

    private float childW;
    private float childH;

    /**
     * Scale applied to the child, kept by doZoom between minZoom and four times minZoom.
     */
    private float currentZoom;
    private float minZoom;

    private PointF currentPan;

    /**
     * Finger spacing at the last zoom step; each move scales by the ratio of new to old spacing,
     * so zoom builds up step by step.
     */
    private float oldDist = 1f;
    private int mode = NONE;

    private PointF start = new PointF();
    private PointF mid = new PointF();

    public DisplayFrameLayout(Context context) {
        super(context);
    }

    public DisplayFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                // Only moves can be intercepted, and only while mode is NONE; during a gesture
                // tracked by onTouch the children keep their events while panning and zooming
                // still happen in dispatchTouchEvent.
                return (mode == NONE);
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Children see the event first; returning true keeps the rest of the gesture coming here
        // even when no child consumed the down event.
        super.dispatchTouchEvent(ev);

        onTouch(this, ev);
        return true;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {

        this.width = width;
        this.height = height;

        // Any resize drops the current pan and, below, resets the zoom to fit.
        this.currentPan = new PointF(0, 0);

        this.child = getChildAt(0);
        if (child != null) {

            this.childW = child.getMeasuredWidth();
            this.childH = child.getMeasuredHeight();

            System.err.println(String.format("New Size: %s x %s   [child: %s x %s]", width, height, childW, childH));

            // Fit scale: a 1000 x 500 child in a 500 x 500 layout gives min(0.5, 1.0) = 0.5, so
            // the whole child shows and zoom can rise to 2.0.
            minZoom = Math.min(this.width / childW, this.height / childH);
            currentZoom = minZoom;

            onPanZoomChanged();
        }

        super.onSizeChanged(width, height, oldw, oldh);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The screen view comes after the first size, and anew with each screen: it is fitted too.
        if (getChildAt(0) != child) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    public boolean onTouch(View v, MotionEvent ev) {

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                start.set(ev.getX(), ev.getY());
                mode = DRAG;
                break;

            case MotionEvent.ACTION_UP:
                mode = NONE;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, dragging goes on from the finger that stays; 1 -
                // actionIndex picks the other of pointers 0 and 1.
                if (ev.getPointerCount() == 2) {
                    MotionEvent.PointerCoords curr = new MotionEvent.PointerCoords();
                    ev.getPointerCoords(1 - ev.getActionIndex(), curr);
                    start.set(curr.x, curr.y);
                    mode = DRAG;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(ev);
                // Fingers closer than 10 px do not start a zoom, which keeps the later scale ratio
                // away from a tiny divisor.
                if (oldDist > 10f) {
                    midPoint(mid, ev);
                    mode = ZOOM;
                }
                break;

            case MotionEvent.ACTION_MOVE:

                if (mode == DRAG) {
                    float xd = ev.getX() - start.x;
                    float yd = ev.getY() - start.y;
                    doPan(xd, yd);
                    // The start point moves with each event, so each move pans by the delta since
                    // the previous event rather than since the down.
                    start.set(ev.getX(), ev.getY());
                }
                else if (mode == ZOOM) {
                    float newDist = spacing(ev);
                    if (newDist > 10f) {
                        // For example, spacing going from 100 to 120 px gives a scale of 1.2 for
                        // this step.
                        float scale = newDist / oldDist;
                        oldDist = newDist;
                        doZoom(scale, mid);
                    }
                }


                break;
        }

        return true; // indicate event was handled
    }

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        point.set(x, y);
    }

    private void doZoom(float scale, PointF mid) {

        // The new zoom is clamped into [minZoom, 4 * minZoom] first, so the requested scale may be
        // only partly applied.
        float newZoom = Math.max(minZoom, currentZoom * scale);
        newZoom = Math.min(minZoom * 4, newZoom);

        float oldSizeW = childW * currentZoom;
        float oldSizeH = childH * currentZoom;


        float newSizeW = childW * newZoom;
        float newSizeH = childH * newZoom;

        currentZoom = newZoom;

        float oldImageLeft = currentPan.x;
        float oldImageTop = currentPan.y;

        float oldImageWidth = oldSizeW;
        float oldImageHeight = oldSizeH;

        float newImageWidth = newSizeW;
        float newImageHeight = newSizeH;

        // (size - childW) * 0.5 is how far the scaled child reaches past its unscaled left edge,
        // since scaling is about the centre; the ratios give the pinch point's fraction across the
        // child at the old and new size, and the pan is offset by their difference times the new
        // size.
        float oldImageRatioX = (mid.x + (oldImageWidth - childW) * 0.5f - oldImageLeft) / oldImageWidth;
        float oldImageRatioY = (mid.y + (oldImageHeight - childH) * 0.5f - oldImageTop) / oldImageHeight;

        float newImageRatioX = (mid.x + (newImageWidth - childW) * 0.5f - oldImageLeft) / newImageWidth;
        float newImageRatioY = (mid.y + (newImageHeight - childH) * 0.5f - oldImageTop) / newImageHeight;

        float imageDx = newImageWidth * (newImageRatioX - oldImageRatioX);
        float imageDy = newImageHeight * (newImageRatioY - oldImageRatioY);

        currentPan.offset(imageDx, imageDy);

        onPanZoomChanged();
    }

    private void doPan(float xd, float yd) {

        currentPan.offset(xd, yd);

        onPanZoomChanged();
    }

    private void onPanZoomChanged() {

        // The pan limit is half of how far the scaled child exceeds the layout, or zero when it
        // fits: a 1000 px wide child at zoom 1.0 in a 500 px layout can move 250 px each way.
        float maxW = Math.max(0, ((childW * currentZoom) - width) / 2f);
        float maxH = Math.max(0, ((childH * currentZoom) - height) / 2f);

        currentPan.x = Math.max(-maxW, Math.min(maxW, currentPan.x));
        currentPan.y = Math.max(-maxH, Math.min(maxH, currentPan.y));

        // The pan goes into the child's margins and the zoom into its scale, which Android applies
        // about the view's centre by default.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        p.leftMargin = (int) (currentPan.x);
        p.topMargin = (int) (currentPan.y);
        child.setLayoutParams(p);

        child.setScaleX(currentZoom);
        child.setScaleY(currentZoom);
    }
}
