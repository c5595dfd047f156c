/*
 * Binds a dimmer control to a seek bar, a toggle button and a value label. The seek bar covers the
 * control's min to max range, shifted to start at zero. Dragging updates only the label, and
 * releasing the bar sends the new value to the control. Model changes come back through update,
 * which resets the bar, label and button. Touches on the button and label go to a touch adapter
 * bound to the control.
 */
package pl.ixmevan.remote.menu.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import pl.ixmevan.remote.R;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.DimLight;
import pl.ixmevan.remote.view.OnTouchActionListenerAdapter;

public class DimLightView extends AbstractMenuControlView<DimLight> implements SeekBar.OnSeekBarChangeListener, Handler.Callback {

	/**
	 * Message codes for handleMessage: MSG_SEND pushes the bar position to the control, and
	 * MSG_UPDATE refreshes the widgets from it.
	 */
	private static final int	MSG_SEND	= 0;
	private static final int	MSG_UPDATE	= 1;

	public DimLightView(DimLight control) {
		super(control);
	}

	private TextView		valueView;
	private SeekBar			seekBarView;
	private ToggleButton	buttonView;

	@Override
	public View getView(
			MenuViewFactory factory,
			ViewGroup parent) {
		ViewGroup dimLight = factory.inflateWidget(R.layout.menu_dimmer,
				parent,
				control);
		buttonView = (ToggleButton) dimLight.findViewById(R.id.button);
		seekBarView = (SeekBar) dimLight.findViewById(R.id.seekBar);
		valueView = (TextView) dimLight.findViewById(R.id.value);

		if (seekBarView != null) {
			seekBarView.setOnSeekBarChangeListener(this);
		}
		if (buttonView != null) {
			buttonView.setOnTouchListener(new OnTouchActionListenerAdapter(
					control,
					buttonView));
		}
		if (valueView != null) {
			valueView.setOnTouchListener(new OnTouchActionListenerAdapter(
					control,
					valueView));
		}

		// Registers this view with the control while the widget is attached.
		dimLight.addOnAttachStateChangeListener(this);
		update();
		return dimLight;
	}

	@Override
	public void onProgressChanged(
			SeekBar seekBar,
			int progress,
			boolean fromUser) {
		if (valueView != null) {
			valueView.setText(Integer.toString(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Only the release sends a value; intermediate drag positions reach only the label.
		send();
	}

	@Override
	public void update() {
		int value = control.getValue();
		// Example: min 10, max 100 and value 40 give a bar with max 90 at progress 30.
		seekBarView.setMax(control.getMax() - control.getMin());
		seekBarView.setProgress(value - control.getMin());

		if (valueView != null) {
			valueView.setText(control.getText());
		}
		if (buttonView != null) {
			// The button is checked for any positive value and shows the raw value as its text.
			buttonView.setChecked(value > 0);
			buttonView.setText(Integer.toString(value));
		}

	}

	private void send() {
		// Reverses update's shift: with min 10, progress 30 sends 40.
		control.setValue(control.getMin() + seekBarView.getProgress());
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_SEND:
				send();
				break;
			case MSG_UPDATE:
				update();
				break;
		}
		return false;
	}
}
