/*
 * A touch listener that maps touches to hit, make and break actions. A touch released within 300
 * ms is a hit. A touch held 300 ms sends make at that moment, and break on release or cancel. A
 * move of more than 8 pixels within the first 100 ms is a drag and ends the gesture with no
 * action. The view's pressed state follows the gesture state, and every event except a drag move
 * returns true.
 */
package pl.ixmevan.remote.view;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import pl.ixmevan.remote.Util;
import pl.ixmevan.screen.view.ActionListener;

public class OnTouchActionListenerAdapter implements View.OnTouchListener {
    /**
     * The drag window in milliseconds after touch down and the drag distance in pixels; moves
     * after the window never count as a drag.
     */
    private final static int DRAG_THRESHOLD = 100;
    private final static int LONG_PRESSED_THRESHOLD = 300;
    private static final float DRAG_DIST_THRESHOLD = 8;

    private ActionListener listener;
    private View view;
    private long pressedTime;
    /**
     * Created on the looper of the constructing thread, which runs the long-press timer.
     */
    private Handler handler = new Handler();
    private MotionEvent.PointerCoords pressedCoords = new MotionEvent.PointerCoords();
    private STATE state;
    /**
     * The long-press timer: it marks LONG_PRESSED and sends make while the finger is still down.
     */
    private Runnable handlerRunnable = new Runnable() {
        @Override
        public void run() {
            updateState(STATE.LONG_PRESSED);
            listener.actionMake();
        }
    };

    public OnTouchActionListenerAdapter(ActionListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.pressedTime = System.currentTimeMillis();
                event.getPointerCoords(0, pressedCoords);
                updateState(STATE.PRESSED);
                // A timer left from an earlier touch is cleared before the new one is posted.
                handler.removeCallbacks(handlerRunnable);
                postDelayed(LONG_PRESSED_THRESHOLD);
                Util.clickSound(v);
                break;
            case MotionEvent.ACTION_MOVE:
                // After this the state is UNDEFINED, so the later release matches no case and no
                // action is sent.
                if (isDrag(event)) {
                    System.out.println("OnTouchActionListenerAdapter   DRAG!!");
                    handler.removeCallbacks(handlerRunnable);
                    updateState(STATE.UNDEFINED);
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(handlerRunnable);
                switch (state) {
                    case PRESSED:
                        listener.actionHit();
                        break;
                    case LONG_PRESSED:
                        listener.actionBreak();
                        break;
                }
                updateState(STATE.UNDEFINED);
                break;
            case MotionEvent.ACTION_CANCEL:
                // No hit: a make already sent is broken, a pending one is dropped.
                handler.removeCallbacks(handlerRunnable);
                if (state == STATE.LONG_PRESSED) {
                    listener.actionBreak();
                }
                updateState(STATE.UNDEFINED);
                break;
        }
        return true;
    }


    /**
     * Example: after touch down at x 50, a move to x 59 after 60 ms is a drag, while the same move
     * after 150 ms is not.
     */
    private boolean isDrag(MotionEvent event) {
        long time = System.currentTimeMillis();
        long delay = time - pressedTime;
        if (delay > DRAG_THRESHOLD) return false;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        event.getPointerCoords(0, coords);
        return (Math.abs(coords.x - pressedCoords.x) > DRAG_DIST_THRESHOLD) ||
                (Math.abs(coords.y - pressedCoords.y) > DRAG_DIST_THRESHOLD);
    }

    /**
     * The view stays pressed while the state is PRESSED or LONG_PRESSED, so it looks pressed for
     * the whole gesture.
     */
    private void updateState(STATE state) {
        this.state = state;
        if (this.view != null) {
            System.out.println("OnTouchActionListenerAdapter: " + (this.state != STATE.UNDEFINED));
            this.view.setPressed(this.state != STATE.UNDEFINED);
        }
    }

    private boolean postDelayed(int delayMillis) {
        return this.handler.postDelayed(handlerRunnable, delayMillis);
    }

    private enum STATE {
        UNDEFINED, PRESSED, LONG_PRESSED
    }
}
