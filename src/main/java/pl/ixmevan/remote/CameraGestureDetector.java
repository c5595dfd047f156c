/*
 * Touch listener for the camera view: it sorts a fling into an up, down, left or right swipe by
 * distance and speed but triggers nothing, and it reports every down event as handled.
 */
package pl.ixmevan.remote;

import android.view.GestureDetector;
import android.view.MotionEvent;

class CameraGestureDetector extends GestureDetector.SimpleOnGestureListener {
	private final CameraActivity cameraActivity;

	/**
	 * A swipe needs more than 128 pixels of travel and more than 128 pixels per second along the
	 * same axis; a fling from y=500 to y=300 at 400 px/s counts as upward.
	 */
	private static final int SWIPE_MIN_DISTANCE = 128;
	private static final int SWIPE_THRESHOLD_VELOCITY = 128;
	private final CameraSettings camera;

	CameraGestureDetector(CameraActivity cameraActivity, final CameraSettings camera) {
		this.cameraActivity = cameraActivity;
		this.camera = camera;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// swipe directions are recognized but no action is bound to them
		try {
			if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
			} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
			} else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}
}
