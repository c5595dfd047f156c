/*
 * Shows a time control as a value row that opens a 24-hour time picker dialog on tap. The dialog's
 * arguments come from the control's bundle, from which it reads the current hour and minute and
 * the two channel names. Confirming sends the hour and the minute separately, each on its own
 * channel.
 */
package pl.ixmevan.remote.menu.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import pl.ixmevan.remote.R;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.Time;
import pl.ixmevan.remote.view.dialog.AbstractDialogFragment;

public class TimeView extends AbstractMenuControlView<Time> {

	private TextView textView;

	public TimeView(Time control) {
		super(control);
	}

	@Override
	public void update() {
		textView.setText(control.getText());
	}

	@Override
	public View getView(final MenuViewFactory factory, ViewGroup parent) {
		ViewGroup view = factory.inflateWidget(R.layout.menu_value, parent,
				control);
		textView = (TextView) view.findViewById(R.id.value);
		view.addOnAttachStateChangeListener(this);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TimeDialogFragment fragment = new TimeDialogFragment();
				// The bundle must carry "channelHour", "channelMinute", "hour" and "minute", the
				// keys createView reads.
				fragment.setArguments(control.getBundle());
				fragment.show(factory.getContext().getFragmentManager(),
						"timeDialog");
			}
		});
		return view;
	}

	public static class TimeDialogFragment extends AbstractDialogFragment {

		private TimePicker timePicker;
		private String channelHour;
		private String channelMinute;

		@Override
		protected View createView(Activity context) {
			View view = context.getLayoutInflater().inflate(R.layout.dialog_time, null);

			Bundle args = getArguments();
			channelHour = args.getString("channelHour");
			channelMinute = args.getString("channelMinute");

			timePicker = (TimePicker) view.findViewById(R.id.timePicker);
			timePicker.setIs24HourView(true);
			timePicker.setCurrentMinute(args.getInt("minute"));
			timePicker.setCurrentHour(args.getInt("hour"));
			return view;
		}

		@Override
		protected boolean onPositiveButton() {
			// Values go out as plain decimal strings without padding: 7:05 sends "7" on the hour
			// channel, then "5" on the minute channel.
			send(channelHour,
					Integer.toString(timePicker.getCurrentHour().intValue()));
			send(channelMinute,
					Integer.toString(timePicker.getCurrentMinute().intValue()));
			// There is no validation, so confirming always succeeds and closes with both values
			// sent.
			return true;
		}
	}

}
