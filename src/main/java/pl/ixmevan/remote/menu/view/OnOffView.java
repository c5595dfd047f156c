/*
 * Binds an on/off control to a compound button. User toggles call the control's action. Model
 * updates reach the button through a Handler, and the listener is paused while the button is set,
 * so a model-driven change is not sent back as an action.
 */
package pl.ixmevan.remote.menu.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import pl.ixmevan.remote.R;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.OnOff;

public class OnOffView extends AbstractMenuControlView<OnOff> implements Handler.Callback {
	public OnOffView(OnOff control) {
		super(control);
	}

	private Handler				handler;
	private CompoundButton		buttonView;
	/**
	 * True only around the setChecked call in handleMessage.
	 */
	private boolean			pauseListener	= false;
	private long	lastClick;

	@Override
	public View getView(
			MenuViewFactory creator,
			ViewGroup parent) {
		handler = new Handler(this);
		ViewGroup onoff = creator.inflateWidget(R.layout.menu_onoff,
				parent,
				control);
		buttonView = (CompoundButton) onoff.findViewById(R.id.button);
		buttonView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!pauseListener) {
					control.action(isChecked);
					lastClick = System.currentTimeMillis();
				}
			}
		});
		onoff.addOnAttachStateChangeListener(this);
		return onoff;
	}

	@Override
	public void update() {
		// Drops any pending update so only the latest state is applied.
		handler.removeMessages(0);
		Message msg = handler.obtainMessage(0, control.isOn());
		// Within one second of a user click, a state that differs from the button is held back for
		// a second, so an echo of the old state right after a toggle is not shown at once; a later
		// update replaces it.
		if ((System.currentTimeMillis() - lastClick < 1000) && (control.isOn() != buttonView.isChecked())) {
			handler.sendMessageDelayed(msg, 1000);
		} else {
			handler.sendMessage(msg);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		pauseListener = true;
		buttonView.setChecked((Boolean)msg.obj);
		pauseListener = false;
		return false;
	}
}
