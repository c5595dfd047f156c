/*
 * Shows a temperature control as a current reading plus, for adjustable controls, the requested
 * value. Tapping the row opens a temperature dialog when the control has history or is adjustable.
 */
package pl.ixmevan.remote.menu.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.ixmevan.remote.R;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.Temperature;
import pl.ixmevan.remote.view.dialog.TemperatureDialog;

public class TemperatureView extends AbstractMenuControlView<Temperature> {

	private TextView currentValueView;
	private TextView requestedValueView;

	public TemperatureView(Temperature control) {
		super(control);
	}

	@Override
	public View getView(final MenuViewFactory factory, ViewGroup parent) {

		ViewGroup view = factory.inflateWidget(R.layout.menu_temperature,
				parent, control);

		requestedValueView = (TextView) view.findViewById(R.id.requestedValue);
		currentValueView = (TextView) view.findViewById(R.id.value);

		view.addOnAttachStateChangeListener(this);

		if (control.hasHistory() || control.isAdjustable()) {
			view.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new TemperatureDialog(factory.getContext(), control)
							.createAndShow(control.getLabel());
				}
			});
		}

		// Filling both texts before returning means the row carries values from the moment it is
		// built.
		update();
		return view;

	}

	@Override
	public void update() {
		currentValueView.setText(control.getCurrentText());
		// Non-adjustable controls get an empty requested value, so only the current reading is
		// visible.
		requestedValueView.setText(control.isAdjustable() ? control.getText()
				: "");
	}

}
