/*
 * Shows a value control as a row. Adjustable controls get an arrow, an enabled value text and a
 * tap that opens a value dialog. getView calls update before returning, so the row shows the
 * control's text from the start.
 */
package pl.ixmevan.remote.menu.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.ixmevan.remote.R;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.Value;
import pl.ixmevan.remote.view.dialog.ValueDialog;

public class ValueView extends AbstractMenuControlView<Value> {

	private TextView textView;

	public ValueView(Value control) {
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

		if (control.isAdjustable()) {
			view.findViewById(R.id.arrow).setVisibility(View.VISIBLE);

			// The value text is enabled only for adjustable controls.
			view.findViewById(R.id.value).setEnabled(true);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new ValueDialog(factory.getContext(), control)
							.createAndShow(control.getLabel());
				}
			});
		}

		update();
		return view;
	}
}
