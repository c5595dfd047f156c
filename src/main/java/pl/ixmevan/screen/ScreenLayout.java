/*
 * Frame layout that pans and pinch-zooms its first child. Touch events reach the children first,
 * then onTouch, which tracks a mode: one finger drags the child, and two fingers at least 10 px
 * apart zoom it. onSizeChanged must run before any gesture, because it picks up the child, resets
 * the pan, and sets the fit-to-view zoom that bounds all later zooming. Every change ends in
 * onPanZoomChanged, which clamps the pan and applies it as the child's margins and scale.
 */
package pl.ixmevan.screen;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class ScreenLayout extends FrameLayout {

	/**
	 * Gesture modes: no finger tracked, one-finger pan, two-finger zoom.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	
	/**
	 * Finger distance from the previous zoom step; each move scales by newDist / oldDist.
	 */
	private float oldDist = 1f;
	
	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	
	private float width;
	private float height;
	
	private float currentZoom;
	private float minZoom;

	private PointF currentPan;
	
	private View child;

	private float childW;

	private float childH;

	public ScreenLayout(Context context) {
		super(context);
	}
	
	public ScreenLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScreenLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Takes over a move event from the children only while no gesture is being tracked.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
	    case MotionEvent.ACTION_MOVE:
	    	return mode == NONE;
	    }
	    return false;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The children get the event first, and onTouch then always sees it as well, so panning
		// works even over child views.
		super.dispatchTouchEvent(ev);
		onTouch(this, ev);
		return true;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int previousW, int previousH) {
		width = w;
		height = h;
		
		currentPan = new PointF(0, 0);

		child = getChildAt(0);
		if (child != null) {
			childW = child.getMeasuredWidth();
			childH = child.getMeasuredHeight();
			System.err.println(String.format("New Size: %s x %s   [child: %s x %s]", w, h, childW, childH));
			// The smallest zoom fits the whole child in the view: for an 800x480 view and a
			// 1600x1200 child, min(0.5, 0.4) gives 0.4.
			minZoom = Math.min(width / childW, height / childH);
			currentZoom = minZoom;
			onPanZoomChanged();
		}
		
		super.onSizeChanged(w, h, previousW, previousH);
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
	    case MotionEvent.ACTION_DOWN:
	    	start.set(event.getX(), event.getY());
	        mode = DRAG;
	        break;
	    case MotionEvent.ACTION_POINTER_DOWN:
	        oldDist = spacing(event);
	        // Pointers under 10 px apart are ignored, which keeps a tiny distance out of the scale
	        // ratio.
	        if (oldDist > 10f) {
	            midPoint(mid, event);
	            mode = ZOOM;
	        }
	        break;
	    case MotionEvent.ACTION_POINTER_UP:
	    	final int count = event.getPointerCount();
	    	// When one of two fingers lifts, getActionIndex is the lifting pointer, so 1 - index
	    	// is the one that stays. Dragging restarts from it, which keeps the pan from jumping.
	    	if (count == 2) {
	    		final MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
	    		event.getPointerCoords(1 - event.getActionIndex(), coords);
		    	start.set(coords.x, coords.y);
		    	mode = DRAG;
	    	}
	    	break;
	    case MotionEvent.ACTION_UP:
	        mode = NONE;
	        break;
	    case MotionEvent.ACTION_MOVE:
	        if (mode == DRAG) {
        		// Pans by the step since the last move event, then takes the current point as the
        		// new start.
        		doPan(event.getX() - start.x, event.getY() - start.y);
	        	start.set(event.getX(), event.getY());
	        } else if (mode == ZOOM) {
	            float newDist = spacing(event);
	            if (newDist > 10f) {
	                float scale = newDist / oldDist;
	                oldDist = newDist;
	                doZoom(scale, mid);
	            }
	        }
	        break;
	    }

	    return true;
	}
	
	private float spacing(MotionEvent event) {
	    float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return (float)Math.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event) {
	    float x = event.getX(0) + event.getX(1);
	    float y = event.getY(0) + event.getY(1);
	    point.set(x / 2, y / 2);
	}		
	
	private void doZoom(float scale, PointF focus) {
		final float zoom0 = currentZoom;
		// Zoom is kept between minZoom and four times minZoom. From 0.4, a scale of 3 gives 1.2,
		// which is capped to 1.6.
		final float zoom1 = Math.min(minZoom * 4, Math.max(minZoom, currentZoom * scale));
		currentZoom = zoom1;
        final float w0 = width * zoom0;
        final float h0 = height * zoom0;
        final float w1 = width * zoom1;
        final float h1 = height * zoom1;
        // Finds the focus point's fractional position in the scaled frame before and after the
        // zoom. Shifting the pan by the difference keeps that point near the fingers.
        final float fx0 = ((w0 - width) * 0.5f + focus.x - currentPan.x) / w0;
        final float fy0 = ((h0 - height) * 0.5f + focus.y - currentPan.y) / h0;
        final float fx1 = ((w1 - width) * 0.5f + focus.x - currentPan.x) / w1;
        final float fy1 = ((h1 - height) * 0.5f + focus.y - currentPan.y) / h1;
		currentPan.offset((fx1 - fx0) * w1, (fy1 - fy0) * h1);
		onPanZoomChanged();
	}

	private void doPan(float x, float y) {
		currentPan.offset(x, y);
		onPanZoomChanged();
	}

	private void onPanZoomChanged() {
		// The pan limit is half the overflow of the scaled child. Example: child width 1600 at
		// zoom 0.8 is 1280 in an 800 view, so x is clamped to ±240. At zoom 0.4 it is 640, so the
		// limit is 0 and no pan is possible.
		final float panW = Math.max(0, (childW * currentZoom - width) / 2);
		final float panH = Math.max(0, (childH * currentZoom - height) / 2);
		currentPan.x = Math.max(-panW, Math.min(panW, currentPan.x));
		currentPan.y = Math.max(-panH, Math.min(panH, currentPan.y));
		// Pan is applied as the child's left and top margins and zoom as its scale; the layout
		// params must be MarginLayoutParams.
		final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
		lp.leftMargin = (int) currentPan.x;
		lp.topMargin = (int) currentPan.y;
		child.setLayoutParams(lp);
		child.setScaleX(currentZoom);
		child.setScaleY(currentZoom);
	}

}
