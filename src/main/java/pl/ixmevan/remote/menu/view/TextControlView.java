/*
 * Shows a read-only text control. getView inflates the text row and keeps its value view, and
 * update copies the control's text into it.
 */
package pl.ixmevan.remote.menu.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.ixmevan.remote.R;
import pl.ixmevan.remote.menu.MenuViewFactory;
import pl.ixmevan.remote.menu.model.Text;

public class TextControlView extends AbstractMenuControlView<Text> {

	private TextView textView;

	public TextControlView(Text control) {
		super(control);
	}

	@Override
	public View getView(MenuViewFactory factory, ViewGroup parent) {

		ViewGroup view = factory.inflateWidget(R.layout.menu_text, parent,
				control);
		textView = (TextView) view.findViewById(R.id.value);
		// The attach listener is registered on the inner text view, not on the inflated row.
		textView.addOnAttachStateChangeListener(this);
		return view;
	}

	@Override
	public void update() {
		textView.setText(control.getText());
	}
}
