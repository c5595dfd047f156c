/*
 * Turns a push-button control into a touchable button that tells short taps from long presses.
 * Touch down marks the button pressed and schedules a long-press action after the system
 * long-press timeout. If that fires first, the control gets keyMake and the release sends
 * keyBreak; otherwise the release sends keyHit and the pending action is dropped. Scene grids use
 * a plain layout that shows the label, and ordinary pages use the factory widget layout.
 */
package pl.ixmevan.remote.menu.view;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import pl.ixmevan.remote.R;
import pl.ixmevan.remote.Util;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.PushButton;
import pl.ixmevan.remote.util.Updateable;
import pl.ixmevan.remote.view.OnAttachStateChangeListenerAdapter;

public class PushButtonView extends AbstractMenuControlView<PushButton> implements
		View.OnTouchListener, Updateable {

	/**
	 * Set by the delayed runnable and read on release or cancel to choose keyBreak over keyHit.
	 */
	boolean	wasLongPressed	= false;
	Runnable	longPressed		= new Runnable() {
								public void run() {
									wasLongPressed = true;
									control.keyMake();
								}
							};
	Handler	longPressedHandler	= new Handler();

	private View view;

	private ImageView	imageView;

	/**
	 * Shared by all instances; configureView replaces it with the system long-press timeout.
	 */
	public static int LONG_PRESS_TIME = 256;
	private Button buttonView;
	private boolean isScene;
	private static final String pathToImages = "images/";

	public PushButtonView(PushButton control, boolean isScene) {
		super(control);
		this.isScene = isScene;
	}

	@Override
	public View getView(
			MenuViewFactory factory,
			ViewGroup parent) {
		int layoutId = isScene ? R.layout.menu_scenes_pushbutton : R.layout.menu_pushbutton;
		// Scene buttons skip inflateWidget, so the control is not passed to the factory for them.
		view = isScene ? factory.inflate(layoutId, parent, false) : factory.inflateWidget(layoutId,
				parent,
				control);
		// With a null control the view is returned unconfigured and without touch handling.
		if (control != null) {
			configureView(view);
		}
		return view;
	}

	public void configureView(View view) {
		this.buttonView = (Button) view.findViewById(R.id.button);
		String text = control.getLabel();
		imageView = (ImageView) view.findViewById(R.id.image);
		Util.configureIconTint(imageView, control.getIcon());
		if (isScene) {
			buttonView.setText(text);
		}
		// Ties this view to the control through the view's attach-state changes.
		OnAttachStateChangeListenerAdapter.setup(view,
				control,
				this);
		buttonView.setOnTouchListener(this);
		LONG_PRESS_TIME = ViewConfiguration.getLongPressTimeout();
	}

	@Override
	public void update() {
		// Keeps the current image when the control has none.
		if ((imageView != null) && (control.getImage() != null)) {
			imageView.setImageDrawable(control.getImage());
		}
	}

	@Override
	public boolean onTouch(
			View v,
			MotionEvent event) {
		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				buttonView.setPressed(true);
				// Example: with a 500 ms timeout, holding for 600 ms gives keyMake and then
				// keyBreak, while releasing at 200 ms gives only keyHit.
				longPressedHandler.postDelayed(longPressed,
						LONG_PRESS_TIME);
				Util.clickSound(v);
				break;
			case MotionEvent.ACTION_UP:
				buttonView.setPressed(false);
				if (wasLongPressed) {
					control.keyBreak();
					wasLongPressed = false;
				} else {
					control.keyHit();
				}
				longPressedHandler.removeCallbacks(longPressed);
				break;
			case MotionEvent.ACTION_CANCEL:
				buttonView.setPressed(false);
				// A cancelled touch is no tap: a long press already made is broken, a pending one
				// is dropped.
				if (wasLongPressed) {
					control.keyBreak();
					wasLongPressed = false;
				}
				longPressedHandler.removeCallbacks(longPressed);
				break;
		}
		// Consumes every event, so the button's own touch handling does not run.
		return true;
	}

}
