/*
 * Drives a window-shade control with up, down and stop buttons that share one press/release
 * adapter. Pressing a button sends the matching action at once. On release the view either sends
 * stop or swaps the arrows for the stop button. update shows the stop button while the control
 * reports itself on.
 */
package pl.ixmevan.remote.menu.view;

import android.view.View;
import android.view.ViewGroup;

import pl.ixmevan.remote.R;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.Shades;
import pl.ixmevan.remote.view.OnPressedReleasedAdapter;
import pl.ixmevan.remote.view.OnPressedReleasedListener;

public class ShadesView extends AbstractMenuControlView<Shades> implements
		OnPressedReleasedListener {

	private View btnUp;
	private View btnDown;
	private View btnStop;

	public ShadesView(Shades control) {
		super(control);
	}

	@Override
	public View getView(MenuViewFactory factory, ViewGroup parent) {
		ViewGroup view = factory.inflateWidget(R.layout.menu_shades, parent,
				control);

		btnUp = view.findViewById(R.id.buttonUp);
		btnDown = view.findViewById(R.id.buttonDown);
		btnStop = view.findViewById(R.id.buttonStop);

		OnPressedReleasedAdapter ta = new OnPressedReleasedAdapter(this);
		btnUp.setOnTouchListener(ta);
		btnDown.setOnTouchListener(ta);
		btnStop.setOnTouchListener(ta);

		view.addOnAttachStateChangeListener(this);
		return view;
	}

	@Override
	public void onPressed(View view) {

		// Buttons are told apart by identity against the fields set in getView.
		if (view == btnStop) {
			control.actionStop();
		} else if (view == btnUp) {
			control.actionUp();
		} else if (view == btnDown) {
			control.actionDown();
		}
	}

	@Override
	public void onReleased(View view, long duration) {

		if (view == btnStop) {
			showStopButton(false);
		} else if (duration > 1000) {
			control.actionStop();
		} else {
			showStopButton(true);
		}
	}

	private void showStopButton(boolean show) {
		btnStop.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		btnDown.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
		btnUp.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void update() {
		showStopButton(control.isOn());
	}
}
