/*
 * Follows the X position of pointer index 1 while exactly two pointers are down, and prints the
 * horizontal distance it has moved since it landed. Nothing else uses the result. Every event is
 * consumed.
 */
package pl.ixmevan.remote.view;

import android.view.MotionEvent;
import android.view.View;

public class TwoFingerSwipeTouchListener implements View.OnTouchListener {

        /**
         * X of the second pointer when it went down; the baseline for the distance.
         */
        int GLOBAL_TOUCH_POSITION_X = 0;
        /**
         * Latest X of the second pointer during a move.
         */
        int GLOBAL_TOUCH_CURRENT_POSITION_X = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getPointerCount() == 2){

                switch(event.getActionMasked()){

                    case MotionEvent.ACTION_DOWN:
                        GLOBAL_TOUCH_POSITION_X = (int) event.getX(1);
                        System.out.println("DOWN current "+GLOBAL_TOUCH_CURRENT_POSITION_X+" prev "+GLOBAL_TOUCH_POSITION_X);
                        break;


                    case MotionEvent.ACTION_POINTER_DOWN:
                        GLOBAL_TOUCH_POSITION_X = (int) event.getX(1);
                        System.out.println("DOWN current "+GLOBAL_TOUCH_CURRENT_POSITION_X+" prev "+GLOBAL_TOUCH_POSITION_X);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        GLOBAL_TOUCH_CURRENT_POSITION_X = (int) event.getX(1);

                        // The distance is positive when the finger moves left: landing at 300 and
                        // now at 220 gives 80.
                        int diff = (GLOBAL_TOUCH_POSITION_X - GLOBAL_TOUCH_CURRENT_POSITION_X);
                        System.out.println("Diff "+diff+" current "+GLOBAL_TOUCH_CURRENT_POSITION_X+" prev "+GLOBAL_TOUCH_POSITION_X);
                        break;

                    case MotionEvent.ACTION_UP:
                        GLOBAL_TOUCH_CURRENT_POSITION_X = 0;
                        System.out.println("UP current "+GLOBAL_TOUCH_CURRENT_POSITION_X+" prev "+GLOBAL_TOUCH_POSITION_X);

                        break;

                }
            } else {
                // Events with any other pointer count reset both positions, so the next two-finger
                // gesture starts fresh.
                GLOBAL_TOUCH_POSITION_X = 0;
                GLOBAL_TOUCH_CURRENT_POSITION_X = 0;
            }
            // Returning true consumes every event, so the view's own onTouchEvent is not called
            // for it.
            return true;
        }
}
