/*
 * A touch listener that turns a one-finger touch into a press and a release. A press is reported
 * 150 ms after touch down through a delayed message to this handler, or at release if that comes
 * sooner. Moving more than 5 pixels on either axis cancels a press not yet reported and suppresses
 * the release. Events with more than one pointer are ignored, and false is returned so the view's
 * own touch handling still runs.
 */
package pl.ixmevan.remote.view;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import pl.ixmevan.remote.Util;

public class OnPressedReleasedAdapter  extends Handler implements View.OnTouchListener {

    private static final int PRESSED_DELAY = 150;
    private static final float MOVE_THRESHOLD = 5;

    private long pressedTime;
    private MotionEvent.PointerCoords pressedCoord = new MotionEvent.PointerCoords();
    private View pressedView;
    private OnPressedReleasedListener listener;
    /**
     * Once set, it stays true until the next touch down.
     */
    private boolean wasMoved;

    public OnPressedReleasedAdapter(final OnPressedReleasedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getPointerCount()==1){
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    final MotionEvent.PointerCoords moveCoords = new MotionEvent.PointerCoords();
                    event.getPointerCoords(0, moveCoords);
                    // Example: after touch down at x 100, a move to 104 keeps wasMoved false; a
                    // move to 106 sets it, and it stays set even if the finger comes back.
                    wasMoved = wasMoved || Math.abs(pressedCoord.x - moveCoords.x) > MOVE_THRESHOLD || Math.abs(pressedCoord.y - moveCoords.y) > MOVE_THRESHOLD;
                    if(wasMoved)  removeMessages(0);
                    break;
                case MotionEvent.ACTION_DOWN:
                    wasMoved = false;
                    pressedTime = System.currentTimeMillis();
                    event.getPointerCoords(0, pressedCoord);
                    pressedView = v;
                    // Message 0 marks a pending press; hasMessages(0) later tells whether it has
                    // been reported yet.
                    sendEmptyMessageDelayed(0, PRESSED_DELAY);
                    Util.clickSound(v);
                    break;
                case MotionEvent.ACTION_UP:
                    if(!wasMoved){
                        // On a release within 150 ms the pending press is reported now, so the
                        // listener still gets onPressed before onReleased.
                        if(hasMessages(0)) {
                            removeMessages(0);
                            listener.onPressed(pressedView);
                        }
                        // The duration is measured from touch down, so it includes the press
                        // delay.
                        listener.onReleased(v, System.currentTimeMillis() - pressedTime);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A press not yet reported is dropped; one reported is released.
                    if (hasMessages(0)) {
                        removeMessages(0);
                    } else if (!wasMoved) {
                        listener.onReleased(v, System.currentTimeMillis() - pressedTime);
                    }
                    break;
            }
        }

        return false;
    }

    /**
     * Runs when the delay expires and reports the press for the view stored at touch down.
     */
    @Override
    public void handleMessage(final Message msg) {
        listener.onPressed(pressedView);
        super.handleMessage(msg);
    }
}
